/*
 * Monitors GRegion circles for one listener. Regions start one at a time or as an array and stop
 * one at a time, detachRegions hands back an array of regions, and locationChanged feeds fixes in.
 */
package com.briroto.android.core;

public interface GProximityProvider extends GCommon
{
    void setProximityListener(GProximityListener listener);
    void startMonitoring(GRegion region);
    void startMonitoring(GArray<GRegion> regions);
    void stopMonitoring(GRegion region);
    GArray<GRegion> detachRegions();
    void locationChanged(GLocation location);
}
