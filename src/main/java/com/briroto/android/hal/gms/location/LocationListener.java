/*
 * Callback interface through which fused location updates are delivered, one Location per call.
 */
package com.briroto.android.hal.gms.location;

import android.location.Location;

/**
 * Receives the fused locations a LocationClient was asked for.
 */
public interface LocationListener {
	void onLocationChanged(Location location);
}
