/*
 * Server call on a card member's request. The constructor copies the card id, the ticket's card
 * member id and its invite code. url() places the ids in the path, and post() sends the invite
 * code as a JSON object. The reply goes through ApiEndpoint's handling to the callback.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Answers another member's ticket request on a card: POST
 * cards/{cardId}/members/{memberId}/request?activity=true with the request's invite code. The
 * server records it as the request being declined by us (member_declined_request).
 */
class AcceptTicketRequest extends ApiEndpoint
{
    public AcceptTicketRequest(RequestCallback callback, GCardPrivate card, GCardTicketPrivate cardTicket)
    {
        this.callback = callback;
        // The values are read once here, so later changes to the card or ticket do not affect this
        // call.
        _cardId = card.getId();
        _memberId = cardTicket.getCardMemberId();
        _inviteCode = cardTicket.getInviteCode();
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards/");
        url.append(_cardId);
        url.append("/members/");
        url.append(_memberId);
        url.append("/request?activity=true");
        return true;
    }

    @Override
    public String post()
    {
        GPrimitive json = new Primitive(2);
        json.put(Helpers.staticString("invite_code"), _inviteCode);
        return JsonSerializer.toString(json);
    }

    @Override
    public int methodType()
    {
        // Method code 2, the same one AvatarEndpoint uses for its upload.
        return 2;
    }

    private String _cardId;
    private String _memberId;
    private String _inviteCode;
}
