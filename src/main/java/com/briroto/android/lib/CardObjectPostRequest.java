package com.briroto.android.lib;

import com.briroto.android.lib.json.JsonSerializer;

class CardObjectPostRequest extends ApiEndpoint
{
    public CardObjectPostRequest(RequestCallback callback, GCardPrivate card, GCardObjectPrivate cardObject)
    {
        // set up the handler
        this.callback = callback;

        // save for later
        _card = card;
        _cardObject = cardObject;
    }

    @Override
    public int methodType()
    {
        // we want to post card data
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        // load params
        url.append("cards/");
        url.append(_card.getId());
        // Posts to "cards/{cardId}/objects?activity=true", e.g. "cards/c1/objects?activity=true".
        url.append("/objects?activity=true");

        // complete
        return true;
    }

    /**
     * The body is only the object's data primitive serialized as JSON, not its id or type fields.
     */
    @Override
    public String post()
    {
        // serialize the object data
        return JsonSerializer.toString(_cardObject.getData());
    }

    private GCardPrivate _card;
    private GCardObjectPrivate _cardObject;
}
