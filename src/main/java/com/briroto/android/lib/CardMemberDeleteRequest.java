/*
 * Describes the request that removes one member from a card. The card and member ids are read once
 * at construction, so the URL uses the ids they had then.
 */
package com.briroto.android.lib;

/**
 * Removes a member from a card: DELETE cards/{cardId}/members/{memberId}.
 */
class CardMemberDeleteRequest extends ApiEndpoint
{
    public CardMemberDeleteRequest(RequestCallback callback, GCardPrivate card, GCardMemberPrivate member)
    {
        this.callback = callback;
        _cardId = card.getId();
        _memberId = member.getId();
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards/");
        url.append(_cardId);
        url.append("/members/");
        url.append(_memberId);
        return false;
    }

    @Override
    public int methodType()
    {
        return 4;
    }

    private String _cardId;
    private String _memberId;
}
