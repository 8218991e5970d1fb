package com.briroto.android.lib;

class CreateRequestJob extends InviteSendRequest {
    /**
     * Constructs a request job for creating a request.
     *
     * @param request the request that is being created
     */
    public CreateRequestJob(GBrirotoPrivate briroto, GTicketPrivate request, GInvitePrivate invite) {
        // Events go to the request ticket. The three event values are single bits: 131072 is
        // 1<<17, 262144 is 1<<18 and 524288 is 1<<19.
        _eventSink = request;
        _eventBase = 4;
        _unavailableEvent = 131072;
        _successEvent = 262144;
        _failureEvent = 524288;

        _ticket = null;
        _invite = invite;
        _briroto = briroto;
        // _invite must be assigned before its message is read, and prepare() runs last, after
        // every field is set.
        _text = _invite.getMessage();

        prepare();
    }

    @Override
    public void appendBase(StringBuilder sb) {
        sb.append("users/self/create_request");
    }
}
