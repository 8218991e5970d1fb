/*
 * Callback for region crossings: one call on entering and one on leaving, each given the GRegion.
 */
package com.briroto.android.core;

public interface GProximityListener extends GCommon
{
    void regionEntered(GRegion region);
    void regionLeft(GRegion region);
}
