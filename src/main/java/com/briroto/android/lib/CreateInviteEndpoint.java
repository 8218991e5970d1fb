/*
 * Builds a request that sends an invite's message to a group's create_invite path, with the group
 * as the sink for the request's unavailable, success and failure events.
 */
package com.briroto.android.lib;

class CreateInviteEndpoint extends InviteSendRequest
{
    public CreateInviteEndpoint(GBrirotoPrivate briroto, GGroupPrivate group, GInvitePrivate invite)
    {
        // setup base
        super();
        _eventSink = group;
        _eventBase = 10;
        _unavailableEvent = 2;
        _successEvent = 4;
        _failureEvent = 8;

        // save invite and briroto
        _invite = invite;
        _briroto = briroto;

        // store group id
        _groupId = group.getId();

        // save message
        _text = invite.getMessage();

        // prepare is called only after the invite, briroto, group id and text fields are all
        // assigned, so it sees every one of them.
        prepare();
    }

    @Override
    public void appendBase(StringBuilder output)
    {
        output.append("groups/");
        // For group id "g1" the path reads groups/g1/create_invite.
        output.append(_groupId);
        output.append("/create_invite");
    }

    private String _groupId;
}
