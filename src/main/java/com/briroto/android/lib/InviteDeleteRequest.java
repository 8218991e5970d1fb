/*
 * Asks the server to delete one invite, identified by its code, and applies the echoed result to
 * the invite and its ticket. The constructor captures the code and sets the invite to state 5
 * before any request goes out. process() then moves the invite to state 6 and removes it from the
 * ticket, or records a ServerError and sets state 9. Either way it fires a ticket event as its
 * last step.
 */
package com.briroto.android.lib;

class InviteDeleteRequest extends ApiRequest
{
    //========================
    // Constructors
    //========================

    public InviteDeleteRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, GInvitePrivate invite)
    {
        _briroto = briroto;
        _ticket = ticket;
        _invite = invite;
        // The code is copied at construction, so url() keeps using this value even if the invite's
        // code is later changed.
        _code = _invite.getCode();
        _invite.setState(5);

        _response = new EchoResponse();
        responseHandler = _response;
    }

    //========================
    // ApiRequest Overloads
    //========================

    @Override
    public boolean url(StringBuilder builder)
    {
        // Build the delete path for the invite code.
        builder.append("invites/");
        builder.append(_code);
        builder.append("/delete");

        return false;
    }

    @Override
    public boolean process()
    {
        // Any result other than "ok" takes the failure path, including an "ok" sent with an error.
        if (_response.result.equals("ok"))
        {
            _invite.setState(6);

            // Remove the invite from this ticket.
            _ticket.removeInvite(_invite, true);

            // Send the notification out last.
            _ticket.eventsOccurred(_briroto, 4, 32768, _ticket);
            return true;
        }

        // Assume invite delete failed.
        _invite.setError(new ServerError(1, _response.error, _response.errorDetail));
        _invite.setState(9);

        // Send the notification out last.
        _ticket.eventsOccurred(_briroto, 4, 65536, _ticket);
        return false;
    }

    @Override
    public void cancel()
    {
        // A fresh EchoResponse replaces the old one so that a partly filled reply is not read;
        // responseHandler must point at the same object.
        _response = new EchoResponse();
        responseHandler = _response;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    //========================
    // Private Properties
    //========================

    private GBrirotoPrivate _briroto;
    private GTicketPrivate _ticket;
    private GInvitePrivate _invite;
    private EchoResponse _response;
    private String _code;
}
