/*
 * Builds the request that creates a card: the constructor copies the card's type id and name, url
 * appends the cards path, and post serializes those two values into a JSON body.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class CardRequest extends ApiEndpoint
{
    public CardRequest(RequestCallback callback, GCardPrivate card)
    {
        this.callback = callback;
        this.card = card;
        // Type id and name are read once here, so post sends the values the card had when this
        // request was built.
        typeId = this.card.getTypeId();
        _name = this.card.getName();
    }

    /* begin GEndpoint methods */
    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("cards");

        return false;
    }
    /* end GEndpoint methods */

    /* begin GPostEndpoint methods */
    @Override
    public String post()
    {
        GPrimitive json = new Primitive(2);
        json.put(Helpers.staticString("type_id"), typeId);
        // The name key is left out of the body when the name is empty, so only type_id is always
        // present.
        if (!Helpers.isEmpty(_name))
        {
            json.put(Helpers.staticString("name"), _name);
        }
        return JsonSerializer.toString(json);
    }

    @Override
    public int methodType()
    {
        return 2;
    }
    /* end GPostEndpoint methods */

    private String typeId;
    private String _name;
    private GCardPrivate card;
}
