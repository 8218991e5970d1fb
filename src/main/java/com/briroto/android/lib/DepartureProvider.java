/*
 * Places to watch are added and removed one by one or all at once, and departures go to the
 * handler set through setDepartureHandler.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GPrimitive;

/**
 * Detects departure from each added place.
 */
interface DepartureProvider
{
    void start(GBriroto briroto);
    void stop();
    void configure(GPrimitive config);
    void setDepartureHandler(DepartureHandler handler);
    void addPlace(GPlace place);
    void removePlace(GPlace place);
    void removeAllPlaces();
}
