/*
 * Posts a card's pending invite and records the server's answer on it. start skips invites that
 * already have an id and marks the wrapped invite state 1. The callback routes the reply to
 * onInviteSent, which parses it into the same card invite, or to onInviteFailed. Both paths fire
 * an event on the card with the card invite as the extra.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Sends a card invite to the server, which creates and delivers it. The reply fills in the card
 * invite's id and the invite's code, url and state; the card then fires 22/32768, or 22/65536 with
 * the invite in state 7 when the server refused it.
 */
class CardInviteTask extends CardTask
{
    public CardInviteTask(GBrirotoPrivate briroto, GCardPrivate card, GCardInvitePrivate invite)
    {
        _briroto = briroto;
        _card = card;
        _invite = invite;
    }

    /**
     * An invite that already has an id is on the server and is not sent again.
     */
    public void start()
    {
        if (!Helpers.isEmpty(_invite.getId()))
        {
            return;
        }

        // The card invite must already wrap an invite before start; its state becomes 1 before the
        // request goes out.
        GInvitePrivate invite = (GInvitePrivate)_invite.getInvite();
        invite.setState(1);
        InviteRequest request = new InviteRequest(new InviteCallback(Helpers.wrapThis(this)), _card.getId(), invite);
        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    private void onInviteSent(GPrimitive response)
    {
        // The card invite already wraps an invite, so parseInvite updates that object instead of
        // building a new one from the reply.
        CardDataParser.parseInvite(_invite, response);
        _card.eventsOccurred(_briroto, 22, 32768, _invite);
    }

    private void onInviteFailed(String error)
    {
        ((GInvitePrivate)_invite.getInvite()).setState(7);
        // The state is set to 7 before the event fires, so listeners of 22/65536 already see it.
        _card.eventsOccurred(_briroto, 22, 65536, _invite);
        // The failure event fires for every error; invalid_access only adds the
        // handleInvalidAccess call.
        if (error.equals("invalid_access"))
        {
            handleInvalidAccess();
        }
    }

    private GCardInvitePrivate _invite;

    private static class InviteRequest extends ApiEndpoint
    {
        /**
         * POST "cards/{cardId}/invites?activity=true" with {"type", "address"[, "name"][, "subtype"]}.
         */
        public InviteRequest(RequestCallback callback, String cardId, GInvite invite)
        {
            this.callback = callback;
            _cardId = cardId;
            _invite = invite;
        }

        @Override
        public int methodType()
        {
            return 2;
        }

        @Override
        public boolean url(StringBuilder url)
        {
            url.append("cards/");
            url.append(_cardId);
            url.append("/invites?activity=true");
            return true;
        }

        @Override
        public String post()
        {
            GPrimitive json = CoreFactory.createPrimitive(2);
            // The invite's numeric type is sent as the name that InviteImpl.typeName gives for it.
            json.put(Helpers.staticString("type"), InviteImpl.typeName(_invite.getType()));
            json.put(Helpers.staticString("address"), _invite.getAddress());
            if (!Helpers.isEmpty(_invite.getName()))
            {
                json.put(Helpers.staticString("name"), _invite.getName());
            }
            if (!Helpers.isEmpty(_invite.getSubtype()))
            {
                json.put(Helpers.staticString("subtype"), _invite.getSubtype());
            }
            return JsonSerializer.toString(json);
        }

        private String _cardId;
        private GInvite _invite;
    }

    private static class InviteCallback extends CardCallback<CardInviteTask>
    {
        public InviteCallback(CardInviteTask task)
        {
            bind(task);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive response)
        {
            // The whole response is what parseInvite reads the id, code, url, status and created
            // time from.
            task.onInviteSent(response);
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String error)
        {
            task.onInviteFailed(error);
        }
    }
}
