/*
 * Declares the calls that each version-specific wrapper forwards to the library; the interval is
 * in milliseconds, and updates stop when the same PendingIntent is passed to
 * removeActivityUpdates.
 */
package com.briroto.android.hal.gms.location;

import android.app.PendingIntent;

/**
 * Base of the gms6 and gms7 activity recognition wrappers. Results arrive as broadcasts of the
 * given PendingIntent; ActivityRecognitionResult reads them.
 */
public abstract class ActivityRecognitionClient {

	public abstract void connect();

	public abstract void disconnect();

	public abstract void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent);

	public abstract void removeActivityUpdates(PendingIntent callbackIntent);
}
