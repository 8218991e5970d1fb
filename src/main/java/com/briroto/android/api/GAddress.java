/*
 * Six string getters, one per part of the address, and no setters.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A postal address.
 */
public interface GAddress extends GCommon
{
    String getLine1();
    String getLine2();
    String getCity();
    String getState();
    String getZip();
    String getCountry();
}
