/*
 * Holds one card object's local state, made up of its data primitive, identifiers, type, member
 * and user ids, and the card id it belongs to. start binds the object to a Briroto instance and a
 * card, and stop drops only the Briroto reference. The remaining members are plain getters and
 * setters over these fields.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;

class CardObjectImpl implements GCardObjectPrivate
{
    public CardObjectImpl()
    {
        // A fresh primitive is created here so getData returns an object even before any setData
        // call.
        _data = CoreFactory.createPrimitive(2);
    }

    ///////////////////////////////////////////////////////////////////////////
    // data
    ///////////////////////////////////////////////////////////////////////////

    public GPrimitive getData()
    {
        return _data;
    }

    public String getId()
    {
        return _id;
    }

    public String getType()
    {
        return _type;
    }

    public String getMemberId()
    {
        return _memberId;
    }

    public String getUserId()
    {
        return _userId;
    }

    public String getCardId()
    {
        return _cardId;
    }

    ///////////////////////////////////////////////////////////////////////////
    // internal
    ///////////////////////////////////////////////////////////////////////////

    public void start(GBrirotoPrivate briroto, String cardId)
    {
        // Binds the object to its card; stop drops only the Briroto reference and keeps the card
        // id.
        _briroto = briroto;
        _cardId = cardId;
    }

    /**
     * After stop, getBriroto returns null.
     */
    public void stop()
    {
        _briroto = null;
    }

    public GBriroto getBriroto()
    {
        // This is null before start as well as after stop, so callers must check it.
        return _briroto;
    }

    ///////////////////////////////////////////////////////////////////////////
    // setters
    ///////////////////////////////////////////////////////////////////////////

    public void setCardId(String value)
    {
        _cardId = value;
    }

    public void setData(GPrimitive value)
    {
        _data = value;
    }

    public void setId(String value)
    {
        _id = value;
    }

    public void setType(String value)
    {
        _type = value;
    }

    public void setMemberId(String value)
    {
        _memberId = value;
    }

    public void setUserId(String value)
    {
        _userId = value;
    }

    ///////////////////////////////////////////////////////////////////////////
    // members
    ///////////////////////////////////////////////////////////////////////////

    private GPrimitive _data;
    /**
     * This is stored under the private interface but exposed by getBriroto as the public GBriroto
     * type.
     */
    private GBrirotoPrivate _briroto;
    private String _cardId;
    private String _type;
    private String _id;
    private String _memberId;
    private String _userId;
}
