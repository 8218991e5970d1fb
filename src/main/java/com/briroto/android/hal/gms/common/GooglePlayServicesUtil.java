/*
 * Finds the Google Play Services utility class at run time through reflection and, once init() has
 * run, routes capability checks and client creation to either the gms7 or the gms6 wrapper
 * classes. init() must be called first. It loads the class, caches its availability method and
 * version constant, and sets up the shared location types. It then sets up the gms7 client layer
 * and tries gms6 only when gms7 fails. Every other method reads the two flags init() sets, prefers
 * gms7 over gms6, and otherwise returns false, null or a non-zero status. Every reflective failure
 * is swallowed rather than thrown.
 */
package com.briroto.android.hal.gms.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.briroto.android.hal.gms.gms7.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.gms7.location.LocationClient;
import com.briroto.android.hal.gms.location.ActivityRecognitionResult;
import com.briroto.android.hal.gms.location.DetectedActivity;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class GooglePlayServicesUtil {

	/**
	 * Copied from the Play Services class's own constant during init(). It stays 0 until then,
	 * which makes isVersionSupported false for any positive version.
	 */
	public static int GOOGLE_PLAY_SERVICES_VERSION_CODE;

	private static Class<?> playServicesUtilClass = null;
	private static Method   isAvailableMethod = null;
	/**
	 * init() sets at most one of these flags, because gms6 is only tried when gms7 fails.
	 */
	private static boolean gms7Available = false;
	private static boolean gms6Available = false;

	/**
	 * Before init() the status stays 1, so this returns false.
	 */
	public static boolean isSupported(Context context) {
		boolean supported = false;
		
		// A status of 0 means the services are available.
		if (isGooglePlayServicesAvailable(context) == 0) {
			supported = true;
		}

		return supported;
	}

	public static boolean isActivityRecognitionSupported(Context context) {
		boolean supported = false;

		// Before init() both flags are false, so this and the sibling checks return false.
		if (gms7Available) {
			supported = ActivityRecognitionClient.isSupported(context);
		} else if (gms6Available) {
			supported = com.briroto.android.hal.gms.gms6.location.ActivityRecognitionClient.isSupported(context);
		}

		return supported;
	}
	
	public static boolean isGeofencingSupported(Context context) {
		boolean supported = false;

		if (gms7Available) {
			supported = LocationClient.isGeofencingSupported(context);
		} else if (gms6Available) {
			supported = com.briroto.android.hal.gms.gms6.location.LocationClient.isGeofencingSupported(context);
		}

		return supported;
	}
	
	public static boolean isLocationSupported(Context context) {
		boolean supported = false;

		if (gms7Available) {
			supported = LocationClient.isLocationSupported(context);
		} else if (gms6Available) {
			supported = com.briroto.android.hal.gms.gms6.location.LocationClient.isLocationSupported(context);
		}

		return supported;
	}
	
	/**
	 * Both the installed package and the compile-time constant must reach the requested version.
	 * For example, installed 4132500, constant 4030500 and version 4100000 give false because the
	 * constant is lower. A missing package throws inside the try and leaves the result false.
	 */
	public static boolean isVersionSupported(Context context, int version) {
		boolean supported = false;

		try {
			PackageInfo pkginfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			if (pkginfo != null) {
				if (pkginfo.versionCode >= version) {
					supported = (GOOGLE_PLAY_SERVICES_VERSION_CODE >= version);
				}
			}
		} catch (Throwable t) {
		}

		return supported;
	}
	
	/**
	 * Utility method, simply proxies to Google Play Services.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		// Non-zero status when the Play Services class could not be loaded.
		int retval = 1;
		
		try {
			if (null != playServicesUtilClass) {
				// The reflected static method takes the context and returns a boxed int. A null
				// method or a failed call leaves the status at 1.
				retval = ((Integer) isAvailableMethod.invoke(null, context)).intValue();
			}
		} catch (Throwable t) {}
		
		return retval;
	}
	
	/**
	 * Utility method, initializes the library so that its functionality is available to the
	 * application.  If Google Play Services OS dependency is not available all functionality
	 * is stripped out of the library.
	 */
	public static boolean init() {
		boolean available = false;

		try {
			// A second call returns true here without looking at the gms7/gms6 flags again.
			if (null != playServicesUtilClass) {
				return true;
			}
			
			playServicesUtilClass = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
			isAvailableMethod = playServicesUtilClass.getMethod("isGooglePlayServicesAvailable", new Class[] { Context.class });

			// The shared wrapper types are set up before either client layer, because the gms6
			// LocationClient.init() reads LocationRequest._LocationRequest when it looks up its
			// methods.
			if (null != playServicesUtilClass) {
				DetectedActivity.init();
				ActivityRecognitionResult.init();
				LocationRequest.init();
				Geofence.init();
				gms7Available = com.briroto.android.hal.gms.gms7.common.GooglePlayServicesClient.init();
				if (!gms7Available) {
					gms6Available = com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.init();
				}
			}

			// This runs after the client layers are set up, so a missing field leaves the flags
			// set but the version at its earlier value. For a static field, getInt ignores its
			// object argument.
			Field field = playServicesUtilClass.getDeclaredField("GOOGLE_PLAY_SERVICES_VERSION_CODE");
			GOOGLE_PLAY_SERVICES_VERSION_CODE = field.getInt(playServicesUtilClass);
		} catch (Throwable t) {
		}
		// The result depends only on whether a client layer set itself up, not on whether the
		// utility class was found.
		available = gms7Available || gms6Available ? true : available;

		return available;
	}

	/**
	 * Returns null when neither layer is available, so callers must check before connecting.
	 */
	public static com.briroto.android.hal.gms.location.ActivityRecognitionClient createActivityRecognitionClient(
			Context context,
			GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener) {
		com.briroto.android.hal.gms.location.ActivityRecognitionClient client = null;

		if (gms7Available) {
			client = new ActivityRecognitionClient(context, connectionCallbacks, onConnectionFailedListener);
		} else if (gms6Available) {
			client = new com.briroto.android.hal.gms.gms6.location.ActivityRecognitionClient(context, connectionCallbacks,	onConnectionFailedListener);
		}

		return client;
	}

	public static com.briroto.android.hal.gms.location.LocationClient createLocationClient(
			Context context,
			GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener) {
		com.briroto.android.hal.gms.location.LocationClient client = null;

		if (gms7Available) {
			client = new LocationClient(context, connectionCallbacks, onConnectionFailedListener);
		} else if (gms6Available) {
			client = new com.briroto.android.hal.gms.gms6.location.LocationClient(context, connectionCallbacks, onConnectionFailedListener);
		}

		return client;
	}

	/**
	 * The event only holds the intent. Decoding happens later in the chosen layer's accessor
	 * methods.
	 */
	public static com.briroto.android.hal.gms.location.LocationClient.GeofencingEvent getGeofencingEventFromIntent(Context context, Intent intent) {
		com.briroto.android.hal.gms.location.LocationClient.GeofencingEvent event = null;

		if (gms7Available) {
			event = new LocationClient.GeofencingEvent(intent);
		} else if (gms6Available) {
			event = new com.briroto.android.hal.gms.gms6.location.LocationClient.GeofencingEvent(intent);
		}

		return event;
	}
}
