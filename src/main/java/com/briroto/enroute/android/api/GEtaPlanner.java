/*
 * Queries from one origin to a vector of destinations with a stopover time, and offers separate
 * abort and stop methods.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.GVector;
import com.briroto.android.toolbox.listener.GSource;

public interface GEtaPlanner extends GSource {
void query(GLatLng origin, GVector<Object> destinations, long stopoverTime);

void abort();

void stop();
}
