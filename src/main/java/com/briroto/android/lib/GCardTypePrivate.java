/*
 * Lets the engine set a card type's id.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardType;

/**
 * Setters of a card type.
 */
interface GCardTypePrivate extends GCardType
{
    void setId(String id);
}
