/*
 * Resolves an invite code into a card through one server call. start posts a DecodeRequest for
 * "invites/{code}". Its DecodeCallback, bound to this task, routes success to onDecoded and any
 * failure to onFailed, and both report to the sink given at construction.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Decodes a card invite code: fetches the invite and hands the card it names to the sink, as 2/1
 * with the card, ready for joinCard (state 4, with the invite code). A card already known is
 * handed over as it is. Any failure fires 2/2 with the code.
 */
class InviteDecodeTask
{
    public InviteDecodeTask(GBrirotoPrivate briroto, GEventSink sink, String inviteCode, int mask, GInvite invite)
    {
        _briroto = briroto;
        _sink = sink;
        _inviteCode = inviteCode;
    }

    public void start()
    {
        DecodeRequest request = new DecodeRequest(new DecodeCallback(Helpers.wrapThis(this)), _inviteCode);
        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    /**
     * The reply is {"type": "card_invite", "card": {...}}.
     */
    private void onDecoded(GPrimitive response)
    {
        GPrimitive data = response.get(Helpers.staticString("card"));
        // A missing card object leaves cardId null, which fails the check below.
        String cardId = (null != data) ? data.getString(Helpers.staticString("id")) : null;
        // For example, type "card_invite" with a card that lacks an id fires 2/2, as does any
        // other type.
        if (!Helpers.safeEquals(response.getString(Helpers.staticString("type")), Helpers.staticString("card_invite"))
            || Helpers.isEmpty(cardId))
        {
            onFailed();
            return;
        }

        // A card the manager already knows is sent as it is, without parsing the reply over it or
        // changing its state.
        GCardPrivate card = (GCardPrivate)_briroto.getCardManagerPrivate().findCardByCardId(cardId);
        if (null == card)
        {
            card = LibFactory.createCard();
            CardDataParser.parseCard(card, data);
            card.setInviteCode(_inviteCode);
            card.setState(4);
        }
        _sink.eventsOccurred(_briroto, 2, 1, card);
    }

    private void onFailed()
    {
        _sink.eventsOccurred(_briroto, 2, 2, _inviteCode);
    }

    private GBrirotoPrivate _briroto;
    private GEventSink _sink;
    private String _inviteCode;

    private static class DecodeRequest extends ApiEndpoint
    {
        /**
         * Builds "invites/{code}".
         */
        public DecodeRequest(RequestCallback callback, String inviteCode)
        {
            this.callback = callback;
            _inviteCode = inviteCode;
        }

        @Override
        public int methodType()
        {
            // Returns 1, the code HttpJob reads as GET.
            return 1;
        }

        @Override
        public boolean url(StringBuilder url)
        {
            url.append("invites/");
            url.append(_inviteCode);
            return false;
        }

        private String _inviteCode;
    }

    private static class DecodeCallback extends CardCallback<InviteDecodeTask>
    {
        public DecodeCallback(InviteDecodeTask task)
        {
            // bind supplies the task field that the callbacks below use.
            bind(task);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive response)
        {
            task.onDecoded(response);
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String error)
        {
            // The error text is dropped; the sink only learns the invite code.
            task.onFailed();
        }
    }
}
