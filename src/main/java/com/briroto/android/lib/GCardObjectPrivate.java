/*
 * Engine-side card object: start binds it to an instance and a card id, stop releases it, and
 * setters fill the id, type, data primitive and the member and user that own it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GCardObject;
import com.briroto.android.core.GPrimitive;

/**
 * The engine's side of a card object: attachment and the fields the server fills in.
 */
interface GCardObjectPrivate extends GCardObject
{
    void start(GBrirotoPrivate briroto, String cardId);
    void stop();
    GBriroto getBriroto();
    void setCardId(String cardId);
    void setData(GPrimitive data);
    void setId(String id);
    void setType(String type);
    void setMemberId(String id);
    void setUserId(String id);
}
