/*
 * Coordinates read either as doubles or as E6 ints, with hasLocation reporting whether any are
 * set.
 */
package com.briroto.android.core;

public interface GLatLng extends GCommon
{
    boolean hasLocation();
    double getLatitude();
    double getLongitude();
    int getLatitudeE6();
    int getLongitudeE6();
}
