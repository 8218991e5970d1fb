/*
 * Adds a GRegion and an int transition to a trigger.
 */
package com.briroto.android.api;

import com.briroto.android.core.GRegion;

public interface GGeoTrigger extends GTrigger
{
    GRegion getRegion();
    int getTransition();
}
