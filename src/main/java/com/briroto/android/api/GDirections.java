/*
 * Returned by GDirectionsManager.queryDirections and itself a GEventSink, so listeners attach to
 * each result.
 */
package com.briroto.android.api;

import com.briroto.android.core.GLatLng;

public interface GDirections extends GEventSink
{
    int getState();
    long getRequestTime();
    GLatLng getOrigin();
    GLatLng getDestination();
    int getTravelMode();
    long getEtaTs();
    long getEta();
    GTrack getTrack();
}
