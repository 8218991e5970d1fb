/*
 * Callback that a DepartureProvider calls with the place that was left.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlace;

/**
 * Receives the departures that a DepartureProvider detects.
 */
interface DepartureHandler
{
    void onDeparture(GPlace place);
}
