/*
 * Describes the server call that removes one object from a card. The URL is built from the card id
 * and object id, with activity=true, and the method code is 4.
 */
package com.briroto.android.lib;

class RemoveCardObjectRequest extends ApiEndpoint
{
    public  RemoveCardObjectRequest(RequestCallback callback, GCardPrivate card, GCardObjectPrivate cardObject)
    {
        this.callback = callback;

        _card = card;
        _cardObject = cardObject;
    }

    /**
     * Both ids are read when the URL is built, not when the request is constructed.
     */
    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("cards/");
        sb.append(_card.getId());
        sb.append("/objects/");
        sb.append(_cardObject.getId());
        sb.append("?activity=true");

        return true;
    }

    @Override
    public int methodType()
    {
        return 4;
    }

    private GCardPrivate _card;
    private GCardObjectPrivate _cardObject;
}
