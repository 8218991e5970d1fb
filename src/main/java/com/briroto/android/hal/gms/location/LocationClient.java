/*
 * Declares the fused location and geofencing calls that each version-specific client implements.
 * Results come back through listener interfaces: geofence additions and removals report a status
 * code, a removal by PendingIntent also passes back that intent, and geofence transitions are read
 * later from a broadcast as a GeofencingEvent.
 */
package com.briroto.android.hal.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import java.util.List;

/**
 * Base of the gms6 and gms7 wrappers of Play Services' fused location and geofencing. Every call
 * is forwarded by reflection and does nothing when the library is absent.
 */
public abstract class LocationClient {

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode);
	}

	public interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);

		void onRemoveGeofencesByRequestIdsResult(int statusCode);
	}

	/**
	 * A geofence transition read from the broadcast intent of the geofences' PendingIntent.
	 */
	public interface GeofencingEvent {
		boolean hasError();

		/**
		 * 1 enter, 2 exit, 4 dwell; 0 when it cannot be read.
		 */
		int getGeofenceTransition();

		List<Geofence> getTriggeringGeofences();
	}

	public abstract void connect();

	public abstract void disconnect();

	public abstract void requestLocationUpdates(LocationRequest request, LocationListener listener);

	public abstract void removeLocationUpdates(LocationListener listener);

	public abstract Location getLastLocation();

	public abstract void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, OnAddGeofencesResultListener listener);

	/**
	 * There are two removal paths: by request ids, answered through
	 * onRemoveGeofencesByRequestIdsResult, or by the PendingIntent the geofences were added with,
	 * answered through onRemoveGeofencesByPendingIntentResult.
	 */
	public abstract void removeGeofences(List<String> ids, OnRemoveGeofencesResultListener listener);

	public abstract void removeGeofences(PendingIntent pendingIntent, OnRemoveGeofencesResultListener listener);
}
