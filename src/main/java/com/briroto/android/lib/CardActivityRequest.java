/*
 * Endpoint for one card: the card's id is read once in the constructor and written into the path
 * cards/<id>/request?activity=true, with a fixed method type.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCard;

class CardActivityRequest extends ApiEndpoint
{
    public CardActivityRequest(RequestCallback callback, GCard card)
    {
        this.callback = callback;
        cardId = card.getId();
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards/");
        url.append(cardId);
        url.append("/request?activity=true");
        return true;
    }

    @Override
    public int methodType()
    {
        return 4;
    }
    
    private String cardId;
}
