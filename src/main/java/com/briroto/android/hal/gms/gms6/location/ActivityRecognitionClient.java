/*
 * Adapts the Play Services activity recognition client, which is reached only through reflection,
 * to the library's ActivityRecognitionClient type for the gms6 layer. init() resolves the class,
 * its constructor and four methods once into static fields. Each instance then builds its own
 * native client with proxied callbacks, and connect, disconnect and the update calls invoke the
 * cached methods on it. The constructor lookup needs the callback classes that the gms6
 * GooglePlayServicesClient.init() sets first. Failures are swallowed, so a missing class makes
 * every call do nothing.
 */
package com.briroto.android.hal.gms.gms6.location;

import android.app.PendingIntent;
import android.content.Context;

import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.location.ActivityRecognitionResult;
import com.briroto.android.hal.gms.location.DetectedActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ActivityRecognitionClient extends com.briroto.android.hal.gms.location.ActivityRecognitionClient {

	private static Class<?> activityRecognitionClass = null;
	private static Constructor<?> clientConstructor = null;
	private static Method connectMethod = null;
	private static Method disconnectMethod = null;
	private static Method requestUpdatesMethod = null;
	private static Method removeUpdatesMethod = null;

	private static Object unusedHandle = null;

	private Object wrappedClient = null;

	/**
	 * Creates the wrapped Google Play Services client.
	 */
	public ActivityRecognitionClient(
			Context context,
			GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener) {
		try {
			// If init() did not succeed, the constructor is null and the call throws.
			// wrappedClient then stays null, and every later forwarded call fails silently.
			wrappedClient = clientConstructor.newInstance(new Object[] {
				context,
				com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.ConnectionCallbacksProxy.create(connectionCallbacks),
				com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.OnConnectionFailedListenerProxy.create(onConnectionFailedListener)
			} );
		} catch (Throwable t) {}
	}

	/**
	 * Proxies to Google Play Services.
	 */
	@Override
	public void connect() {
		try {
			connectMethod.invoke(wrappedClient, (Object[]) null);
		} catch (Throwable t) {}
	}

	/**
	 * Proxies to Google Play Services.
	 */
	@Override
	public void disconnect() {
		try {
			disconnectMethod.invoke(wrappedClient, (Object[]) null);
		} catch (Throwable t) {}
	}

	/**
	 * Proxies to Google Play Services.
	 */
	@Override
	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		try {
			// The interval is autoboxed to a Long, which reflection unboxes to the long parameter.
			requestUpdatesMethod.invoke(wrappedClient, new Object[] {
				detectionIntervalMillis, callbackIntent
			} );
		} catch (Throwable t) {}
	}

	/**
	 * Proxies to Google Play Services.
	 */
	@Override
	public void removeActivityUpdates(PendingIntent callbackIntent) {
		try {
			removeUpdatesMethod.invoke(wrappedClient, new Object[] {
				callbackIntent
			} );
		} catch (Throwable t) {}
	}

	/**
	 * The context is ignored. Support only means the class was found during init().
	 */
	public static boolean isSupported(Context context) {
		boolean supported = false;

		supported = (null != activityRecognitionClass);

		return supported;
	}

	/**
	 * Utility method, looks up the class/method data via reflection.
	 */
	public static boolean init() {
		boolean available = false;

		try {
			DetectedActivity.init();
			ActivityRecognitionResult.init();
			activityRecognitionClass = Class.forName("com.google.android.gms.location.ActivityRecognitionClient");
			// activityRecognitionClass is assigned before these lookups, so isSupported() reflects
			// only the class lookup, not whether the constructor and methods were found.
			clientConstructor = activityRecognitionClass.getConstructor(new Class[] {
				Context.class,
				com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient._ConnectionCallbacks,
				com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient._OnConnectionFailedListener
			} );
			connectMethod = activityRecognitionClass.getMethod("connect", (Class<?>[]) null);
			disconnectMethod = activityRecognitionClass.getMethod("disconnect", (Class<?>[]) null);
			requestUpdatesMethod = activityRecognitionClass.getMethod("requestActivityUpdates", new Class<?>[] { long.class, PendingIntent.class });
			removeUpdatesMethod = activityRecognitionClass.getMethod("removeActivityUpdates", new Class<?>[] { PendingIntent.class });
			available = true;
		} catch (Throwable t) {}

		return available;
	}
}
