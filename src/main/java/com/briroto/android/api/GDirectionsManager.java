/*
 * queryDirections takes an origin, a destination and an int travel mode, and returns a
 * GDirections.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

public interface GDirectionsManager extends GCommon
{
    boolean isDeviceStationary();
    int getTravelMode();
    GDirections queryDirections(GLatLng origin, GLatLng destination, int travelMode);
}
