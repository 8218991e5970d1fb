/*
 * Holds a card type's id, which stays null until setId is called.
 */
package com.briroto.android.lib;

/**
 * A card type, known by its id.
 */
class CardTypeImpl implements GCardTypePrivate
{
    public CardTypeImpl()
    {
    }

    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
    }

    private String _id;
}
