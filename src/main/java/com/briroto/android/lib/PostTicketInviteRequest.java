/*
 * Builds a request that shares a ticket with a card and sends the ticket id, its invite code and
 * the reference. The card id is fixed at construction, and the ticket is read only when the body
 * is built.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Shares a ticket on a card: POST cards/{cardId}/ticket?activity=true with the ticket id, its
 * invite code and the reference. CardTicketRequest takes it back.
 */
class PostTicketInviteRequest extends ApiEndpoint
{
    public PostTicketInviteRequest(RequestCallback callback, GCardPrivate card, GCardTicketPrivate cardTicket)
    {
        // The inherited callback receives the outcome of the request.
        this.callback = callback;
        // Copying the id now means a later change to the card object does not change the URL.
        _cardId = card.getId();
        _cardTicket = cardTicket;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards/");
        url.append(_cardId);
        url.append("/ticket?activity=true");
        return true;
    }

    @Override
    public String post()
    {
        // Example body: {"ticket_id": ..., "invite_code": ..., "reference": ...}. The ticket id
        // and invite code are always put in, while the reference is put in only when it is not
        // empty.
        GPrimitive json = new Primitive(2);
        json.put(Helpers.staticString("ticket_id"), _cardTicket.getTicketId());
        json.put(Helpers.staticString("invite_code"), _cardTicket.getInviteCode());
        // The reference is sent only when there is one.
        if (!Helpers.isEmpty(_cardTicket.getReference()))
        {
            json.put(Helpers.staticString("reference"), _cardTicket.getReference());
        }
        // The ticket is read here at send time, not when the request was constructed.
        return JsonSerializer.toString(json);
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private String _cardId;
    private GCardTicketPrivate _cardTicket;
}
