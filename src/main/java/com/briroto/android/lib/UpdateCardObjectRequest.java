/*
 * Describes the server call that updates one card object. It uses the same card and object URL as
 * removal, with activity=true, sends the held data as a JSON body, and reports method code 3.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class UpdateCardObjectRequest extends ApiEndpoint
{
    public UpdateCardObjectRequest(RequestCallback callback, GCardPrivate card, GCardObjectPrivate cardObject, GPrimitive data)
    {
        this.callback = callback;

        _card = card;
        _cardObject = cardObject;
        _data = data;
    }

    @Override public boolean url(StringBuilder sb)
    {
        sb.append("cards/");
        sb.append(_card.getId());
        sb.append("/objects/");
        sb.append(_cardObject.getId());
        sb.append("?activity=true");

        return true;
    }

    @Override public String post()
    {
        // The data is serialized when the body is requested, so changes made to the held primitive
        // before that point are sent.
        return JsonSerializer.toString(_data);
    }

    @Override public int methodType()
    {
        return 3;
    }

    private GCardPrivate _card;
    private GCardObjectPrivate _cardObject;
    private GPrimitive _data;
}
