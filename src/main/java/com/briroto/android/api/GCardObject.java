/*
 * Holds a type string and GPrimitive data, along with the member, user and card ids.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * A custom object posted on a card by one of its members.
 */
public interface GCardObject extends GCommon
{
    String getId();
    String getType();
    GPrimitive getData();
    String getMemberId();
    String getUserId();
    String getCardId();
}
