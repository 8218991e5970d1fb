/*
 * Same shape as the card activity endpoint, but for a private card: the id copied in the
 * constructor is written into the path cards/<id>/ticket?activity=true.
 */
package com.briroto.android.lib;

class CardTicketRequest extends ApiEndpoint
{
    public CardTicketRequest(RequestCallback callback, GCardPrivate card)
    {
        this.callback = callback;
        cardId = card.getId();
    }
    
    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards/");
        url.append(cardId);
        url.append("/ticket?activity=true");
        return true;
    }

    @Override
    public int methodType()
    {
        return 4;
    }
    
    private String cardId;
}
