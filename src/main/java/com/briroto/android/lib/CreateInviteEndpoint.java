package com.briroto.android.lib;

class CreateInviteEndpoint extends InviteSendRequest
{
    public CreateInviteEndpoint(GBrirotoPrivate briroto, GGroupPrivate group, GInvitePrivate invite)
    {
        // setup base
        super();
        eventSink = group;
        // Results are reported through the group, acting as event sink, using these codes.
        eventBase = 10;
        unavailableEvent = 2;
        successEvent = 4;
        failureEvent = 8;

        // save invite and briroto
        _invite = invite;
        _briroto = briroto;

        // store group id
        _groupId = group.getId();

        // save message
        _message = invite.getMessage();

        // Called only after the sink, codes, invite and message are set.
        prepare();
    }

    @Override
    public void appendBase(StringBuilder output)
    {
        output.append("groups/");
        output.append(_groupId);
        output.append("/create_invite");
    }

    private String _groupId;
}
