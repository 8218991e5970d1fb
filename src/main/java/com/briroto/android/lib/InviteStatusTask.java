/*
 * Reports an invite's delivery outcome to the server. The constructor takes the invite's code and
 * state, url() builds the update path from them, and process() treats an echo result of "ok" as
 * success.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;

////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////
class InviteStatusTask extends ApiRequest
{
    public InviteStatusTask(GBrirotoPrivate briroto, GInvite invite)
    {
        // Initialize parent
        super();

        // Save off data
        _invite = invite;
        // The code and state are copied here, so url() uses the values the invite had when the
        // task was built.
        _inviteCode = _invite.getCode();
        _state = _invite.getState();

        // Create the echo handler
        responseHandler = _echo = new EchoResponse();
    }

    @Override
    public boolean url(StringBuilder output)
    {
        // Build up url for status call:
        // invites/[invite id]/update?status=[state]
        output.append("invites/");
        output.append(_inviteCode);
        output.append("/update?status=");
        // Only state 4 is reported as sent, and any other state is reported as failed. For
        // example, code 123 with state 4 gives invites/123/update?status=sent.
        if (4 == _state)
        {
            output.append("sent");
        }
        else
        {
            output.append("failed");
        }

        return true;
    }

    @Override
    public boolean process()
    {
        // Check for failure
        if (_echo.result.equals("ok"))
        {
            // Return success
            return true;
        }

        // Return failure
        return false;
    }

    @Override
    public void cancel()
    {
        // Replaces both the parent's handler and the local reference, so a later process() reads
        // the result of a new EchoResponse.
        responseHandler = _echo = new EchoResponse();
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private GInvite _invite;
    private String _inviteCode;
    private int _state;
    private EchoResponse _echo;
}
