/*
 * Builds a request that sends a ticket's invite code to one card. The card id is copied when the
 * request is constructed, while the ticket itself is kept and only read when the body is built.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Posts a ticket request on a card: POST cards/{cardId}/request?activity=true with the invite code
 * of the request and the reference. CardActivityRequest takes it back.
 */
class PostInviteCodeRequest extends ApiEndpoint
{
    public PostInviteCodeRequest(RequestCallback callback, GCardPrivate card, GCardTicketPrivate cardTicket)
    {
        // The callback field is inherited from the base endpoint class and receives the outcome.
        this.callback = callback;
        // Only the id is kept, so the card object itself is not referenced by this request
        // afterwards.
        _cardId = card.getId();
        _cardTicket = cardTicket;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards/");
        url.append(_cardId);
        url.append("/request?activity=true");
        return true;
    }

    @Override
    public String post()
    {
        // Example body with both values present: {"invite_code": ..., "reference": ...}. When the
        // reference is empty, the body holds only the invite code.
        GPrimitive json = new Primitive(2);
        json.put(Helpers.staticString("invite_code"), _cardTicket.getInviteCode());
        // The reference is sent only when there is one.
        if (!Helpers.isEmpty(_cardTicket.getReference()))
        {
            json.put(Helpers.staticString("reference"), _cardTicket.getReference());
        }
        // post() reads the ticket each time it is called, so it reflects the ticket's current
        // values rather than those at construction.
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
