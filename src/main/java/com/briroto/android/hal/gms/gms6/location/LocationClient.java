/*
 * Adapts the Play Services location client, which is reached only through reflection, to the
 * library's LocationClient type for the gms6 layer. It covers location updates, the last location
 * and geofences. init() fills the static Class and Method fields once, and each instance then
 * creates a native client with proxied connection callbacks and forwards each call to it. The
 * nested handler classes hand library listeners to Play Services as dynamic proxies that turn
 * callbacks back into library calls. GeofencingEvent reads a geofence intent through static Play
 * Services methods. Every reflective failure is swallowed and leaves a default such as null, 0 or
 * true.
 */
package com.briroto.android.hal.gms.gms6.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationListener;
import com.briroto.android.hal.gms.location.LocationRequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

public class LocationClient extends com.briroto.android.hal.gms.location.LocationClient {

	private static Class<?> locationClientClass = null;
	private static Constructor<?> clientConstructor = null;
	private static Method connectMethod = null;
	private static Method disconnectMethod = null;
	private static Method requestLocationUpdatesMethod = null;
	private static Method removeLocationUpdatesMethod = null;
	private static Method getLastLocationMethod = null;
	private static Method addGeofencesMethod = null;
	private static Method removeGeofencesByIdsMethod = null;
	private static Method removeGeofencesByIntentMethod = null;
	private static Method hasErrorMethod = null;
	private static Method getGeofenceTransitionMethod = null;
	private static Method getTriggeringGeofencesMethod = null;

	private static Class<?> locationListenerClass = null;
	private static Method onLocationChangedMethod = null;
	/**
	 * Object's own methods are cached so the listener proxy can answer hashCode and equals itself.
	 */
	private static Method hashCodeMethod = null;
	private static Method equalsMethod = null;
	
	private static Class<?> addGeofencesListenerClass = null;
	private static Method onAddGeofencesResultMethod = null;
	private static Class<?> removeGeofencesListenerClass = null;
	private static Method onRemoveByIntentResultMethod = null;
	private static Method onRemoveByIdsResultMethod = null;
	
	/**
	 * The native client is built once per instance and stays null if construction failed.
	 */
	private Object wrappedClient = null;

	/**
	 * Creates the wrapped Google Play Services client.
	 */
	public LocationClient(
			Context context,
			GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener) {
		try {
			// If init() did not set the constructor, this throws and wrappedClient stays null, so
			// every forwarded call below does nothing.
			wrappedClient = clientConstructor.newInstance(
				new Object[] {
					context,
					com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.ConnectionCallbacksProxy.create(connectionCallbacks),
					com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.OnConnectionFailedListenerProxy.create(onConnectionFailedListener)
				}
			);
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
	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		try {
			// request.getRequest() supplies the underlying Play Services request object. A new
			// listener proxy is created for each call.
			requestLocationUpdatesMethod.invoke(
				wrappedClient,
				new Object[] {
					request.getRequest(),
					LocationListenerHandler.create(listener)
				}
			);
		} catch (Throwable t) {}
	}

	/**
	 * Proxies to Google Play Services.
	 */
	@Override
	public void removeLocationUpdates(LocationListener listener) {
		try {
			// This creates a new proxy, but LocationListenerHandler answers equals and hashCode
			// from the wrapped listener. It therefore compares equal to the proxy passed to
			// requestLocationUpdates for the same listener.
			removeLocationUpdatesMethod.invoke(
				wrappedClient,
				new Object[] {
					LocationListenerHandler.create(listener)
				}
			);
		} catch (Throwable t) {}
	}

	/**
	 * Proxies to Google Play Services.
	 */
	@Override
	public Location getLastLocation() {
		Location location = null;

		try {
			// Returns null if the call fails or init() did not succeed.
			location = (Location) getLastLocationMethod.invoke(wrappedClient, (Object[]) null);
		} catch (Throwable t) {}

		return location;
	}

	/**
	 * Proxies to Google Play Services.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, OnAddGeofencesResultListener listener) {
		try {
			// Each library Geofence is unwrapped with self() into its Play Services object. An
			// empty list gives an empty Vector, while a null list throws and is swallowed.
			Vector<Object> vector = new Vector<Object>(geofences.size());
			for (Geofence geofence : geofences) {
				vector.addElement(geofence.self());
			}
			
			Object listenerObj = OnAddGeofencesResultListenerProxy.create(listener);
			
			addGeofencesMethod.invoke(
				wrappedClient,
				new Object[] {
					vector,
					pendingIntent,
					listenerObj
				}
			);
		} catch (Throwable t) {}
	}

	/**
	 * Proxies to Google Play Services.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void removeGeofences(List<String> ids, OnRemoveGeofencesResultListener listener) {
		try {
			Object listenerObj = OnRemoveGeofencesResultListenerProxy.create(listener);
			
			// The ids list is passed through unchanged, matching the List parameter looked up in
			// init().
			removeGeofencesByIdsMethod.invoke(
				wrappedClient,
				new Object[] {
					ids,
					listenerObj
				}
			);
		} catch (Throwable t) {}
	}

	/**
	 * Proxies to Google Play Services.
	 */
	@Override
	public void removeGeofences(PendingIntent pendingIntent, OnRemoveGeofencesResultListener listener) {
		try {
			Object listenerObj = OnRemoveGeofencesResultListenerProxy.create(listener);
			
			removeGeofencesByIntentMethod.invoke(
				wrappedClient,
				new Object[] {
					pendingIntent,
					listenerObj,
				}
			);
		} catch (Throwable t) {}
	}

	/**
	 * Each capability needs the class plus one specific method, because init() stops at the first
	 * failed lookup and leaves the later fields null. For example, if addGeofences is missing,
	 * isLocationSupported can still be true while this is false.
	 */
	public static boolean isGeofencingSupported(Context context) {
		boolean supported = false;
		
		supported = (null != locationClientClass) && (null != addGeofencesMethod);

		return supported;
	}
	
	public static boolean isLocationSupported(Context context) {
		boolean supported = false;
		
		supported = (null != locationClientClass) && (null != requestLocationUpdatesMethod);

		return supported;
	}

	public static boolean isSupported(Context context) {
		boolean supported = false;

		supported = (null != locationClientClass);

		return supported;
	}

	/**
	 * Utility method, pulling class/method data.
	 * Reports success once the location client class itself has been found.
	 */
	public static boolean init() {
		try {
			// The listener and result-listener interfaces are resolved before the client class, so
			// a failure here leaves locationClientClass null and init() returns false.
			locationListenerClass = Class.forName("com.google.android.gms.location.LocationListener");
			onLocationChangedMethod = locationListenerClass.getMethod("onLocationChanged", new Class<?>[] { Location.class });
			hashCodeMethod = Object.class.getMethod("hashCode", (Class<?>[]) null);
			equalsMethod = Object.class.getMethod("equals", new Class<?>[] { Object.class });
			
			addGeofencesListenerClass = Class.forName("com.google.android.gms.location.LocationClient$OnAddGeofencesResultListener");
			onAddGeofencesResultMethod = addGeofencesListenerClass.getMethod("onAddGeofencesResult", new Class<?>[] { int.class, String[].class });
			removeGeofencesListenerClass = Class.forName("com.google.android.gms.location.LocationClient$OnRemoveGeofencesResultListener");
			onRemoveByIntentResultMethod = removeGeofencesListenerClass.getMethod("onRemoveGeofencesByPendingIntentResult", new Class<?>[] { int.class, PendingIntent.class });
			onRemoveByIdsResultMethod = removeGeofencesListenerClass.getMethod("onRemoveGeofencesByRequestIdsResult", new Class<?>[] { int.class, String[].class });
			
			// After this assignment, a failure still returns true, with the remaining Method
			// fields left null.
			locationClientClass = Class.forName("com.google.android.gms.location.LocationClient");
			clientConstructor = locationClientClass.getConstructor(new Class[] {
				Context.class,
				com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient._ConnectionCallbacks,
				com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient._OnConnectionFailedListener
			} );
			connectMethod = locationClientClass.getMethod("connect", (Class<?>[]) null);
			disconnectMethod = locationClientClass.getMethod("disconnect", (Class<?>[]) null);
			// This lookup depends on LocationRequest.init() having set _LocationRequest first.
			requestLocationUpdatesMethod = locationClientClass.getMethod("requestLocationUpdates", new Class<?>[] { LocationRequest._LocationRequest, locationListenerClass });
			removeLocationUpdatesMethod = locationClientClass.getMethod("removeLocationUpdates", new Class<?>[] { locationListenerClass });
			getLastLocationMethod = locationClientClass.getMethod("getLastLocation", (Class<?>[]) null);
			
			addGeofencesMethod = locationClientClass.getMethod("addGeofences", new Class<?>[] { List.class, PendingIntent.class, addGeofencesListenerClass });
			removeGeofencesByIdsMethod = locationClientClass.getMethod("removeGeofences", new Class<?>[] { List.class, removeGeofencesListenerClass });
			removeGeofencesByIntentMethod = locationClientClass.getMethod("removeGeofences", new Class<?>[] { PendingIntent.class, removeGeofencesListenerClass });
			// These three methods are static on the Play Services class, and GeofencingEvent
			// invokes them with a null target.
			hasErrorMethod = locationClientClass.getMethod("hasError", new Class<?>[] { Intent.class });
			getGeofenceTransitionMethod = locationClientClass.getMethod("getGeofenceTransition", new Class<?>[] { Intent.class });
			getTriggeringGeofencesMethod = locationClientClass.getMethod("getTriggeringGeofences", new Class<?>[] { Intent.class });
		} catch (Throwable t) {}

		return (null != locationClientClass);
	}

	public static class GeofencingEvent implements com.briroto.android.hal.gms.location.LocationClient.GeofencingEvent {

		private Intent intent = null;

		public GeofencingEvent(Intent intent) {
			this.intent = intent;
		}

		/**
		 * Proxies to Google Play Services.
		 */
		@Override
		public boolean hasError() {
			// Starts as true, so a failed reflective call reads as an error.
			boolean hasError = true;

			try {
				hasError = ((Boolean) hasErrorMethod.invoke(null, intent)).booleanValue();
			} catch (Throwable t) {}

			return hasError;
		}

		/**
		 * Proxies to Google Play Services.
		 */
		@Override
		public int getGeofenceTransition() {
			// Returns 0 when the call fails.
			int transition = 0;

			try {
				transition = ((Integer) getGeofenceTransitionMethod.invoke(null, intent)).intValue();
			} catch (Throwable t) {}

			return transition;
		}

		/**
		 * Proxies to Google Play Services.
		 */
		@Override
		public List<Geofence> getTriggeringGeofences() {
			List<Geofence> geofences = null;

			try {
				List<?> list = (List<?>) getTriggeringGeofencesMethod.invoke(null, intent);
				
				// Each raw geofence is wrapped in a library Geofence. On any failure, including a
				// null list, the method returns null instead of an empty list.
				List<Geofence> vector = new Vector<Geofence>(list.size());
				for (Object o : list) {
					vector.add(new Geofence(o));
				}
				geofences = vector;
			} catch (Throwable t) {}

			return geofences;
		}
	}

	/**
	 * Handler for a dynamic proxy that presents a library LocationListener as a Play Services
	 * LocationListener.
	 */
	public static class LocationListenerHandler implements InvocationHandler {
		private LocationListener listener;

		public static Object create(LocationListener listener) {
			return Proxy.newProxyInstance(locationListenerClass.getClassLoader(), new Class[] { locationListenerClass }, new LocationListenerHandler(listener));
		}

		private LocationListenerHandler(LocationListener listener) {
			this.listener = listener;
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			Object result = null;
			try {
				if (m.equals(onLocationChangedMethod)) {
					listener.onLocationChanged((Location) args[0]);
				} else if (m.equals(hashCodeMethod)) {
					result = Integer.valueOf(listener.hashCode());
				} else if (m.equals(equalsMethod)) {
					try {
						LocationListenerHandler compare = (LocationListenerHandler) Proxy.getInvocationHandler(args[0]);
						result = Boolean.valueOf(listener.equals(compare.listener));
					} catch (Exception tr) {
						result = Boolean.FALSE;
					}
				} else {
					result = m.invoke(locationListenerClass, args);
				}
			} catch (Throwable t) {}
			return result;
		}
	}

	public static class OnAddGeofencesResultListenerProxy implements InvocationHandler {
		private OnAddGeofencesResultListener listener;

		public static Object create(OnAddGeofencesResultListener listener) {
			return Proxy.newProxyInstance(addGeofencesListenerClass.getClassLoader(), new Class[] { addGeofencesListenerClass }, new OnAddGeofencesResultListenerProxy(listener));
		}

		private OnAddGeofencesResultListenerProxy(OnAddGeofencesResultListener listener) {
			this.listener = listener;
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			Object result = null;
			try {
				if (m.equals(onAddGeofencesResultMethod)) {
					// The first argument is the boxed status code. The second argument, the array
					// of request ids, is not passed on.
					int status = (Integer) args[0];
					// Status 1 is passed on to the listener as 13.
					if (1 == status) {
						status = 13;
					}
					listener.onAddGeofencesResult(status);
				} else {
					result = m.invoke(locationListenerClass, args);
				}
			} catch (Throwable t) {}
			return result;
		}
	}

	public static class OnRemoveGeofencesResultListenerProxy implements InvocationHandler {
		private OnRemoveGeofencesResultListener listener;

		public static Object create(OnRemoveGeofencesResultListener listener) {
			return Proxy.newProxyInstance(removeGeofencesListenerClass.getClassLoader(), new Class[] { removeGeofencesListenerClass }, new OnRemoveGeofencesResultListenerProxy(listener));
		}

		private OnRemoveGeofencesResultListenerProxy(OnRemoveGeofencesResultListener listener) {
			this.listener = listener;
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			Object result = null;
			try {
				// The by-intent callback passes the status and the intent. The by-ids callback
				// passes only the status and drops the ids array.
				if (m.equals(onRemoveByIntentResultMethod)) {
					listener.onRemoveGeofencesByPendingIntentResult((Integer) args[0], (PendingIntent) args[1]);
				} else if (m.equals(onRemoveByIdsResultMethod)) {
					listener.onRemoveGeofencesByRequestIdsResult((Integer) args[0]);
				} else {
					result = m.invoke(locationListenerClass, args);
				}
			} catch (Throwable t) {}
			return result;
		}
	}
}
