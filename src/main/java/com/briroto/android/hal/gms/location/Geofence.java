/*
 * Builds and reads the library's geofences through reflection without linking to it. Geofence.init
 * looks up the Geofence class and its getRequestId, then chains to Builder.init, and reports true
 * only when both succeed; the Builder lookups happen only through it. A Builder creates the
 * library builder in its constructor and forwards each setter, returning itself for chaining, and
 * build wraps the result in a Geofence whose self() is handed back to library calls. Every step
 * swallows failures, so without the library the chain still completes and yields a Geofence
 * holding null.
 */
package com.briroto.android.hal.gms.location;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Wraps a library geofence, built through Geofence.Builder or read from a geofencing event.
 */
public class Geofence {

	private static Class<?> _Geofence = null;
	private static Method getRequestIdMethod = null;

	private Object geofence = null;

	public Geofence(Object geofence) {
		this.geofence = geofence;
	}

	/**
	 * The library's object, handed to its client calls.
	 */
	public Object self() {
		return geofence;
	}

	/**
	 * Null when it cannot be read.
	 */
	public String getRequestId() {
		String id = null;
		try {
			id = (String) getRequestIdMethod.invoke(geofence, (Object[]) null);
		} catch (Throwable t) {}
		return id;
	}

	public static boolean init() {
		boolean available = false;

		try {
			_Geofence = Class.forName("com.google.android.gms.location.Geofence");
			getRequestIdMethod = _Geofence.getMethod("getRequestId", (Class<?>[]) null);
			available = Builder.init();
		} catch (Throwable t) {}

		return available;
	}

	/**
	 * Wraps the library's Geofence.Builder; without the library build() gives a geofence that
	 * holds null.
	 */
	public static class Builder {

		private static Class<?> _Builder = null;
		private static Constructor<?> builderConstructor = null;
		private static Method setCircularRegionMethod = null;
		private static Method setRequestIdMethod = null;
		private static Method setExpirationDurationMethod = null;
		private static Method setTransitionTypesMethod = null;
		private static Method buildMethod = null;

		private Object builder = null;

		public Builder() {
			try {
				// Stays null when init has not run; each setter below then fails inside its catch,
				// and build gives a Geofence holding null.
				builder = builderConstructor.newInstance((Object[]) null);
			} catch (Throwable t) {}
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			try {
				// The boxed arguments must match the looked-up types double, double, float, which
				// these parameter types guarantee.
				setCircularRegionMethod.invoke(builder, latitude, longitude, radius);
			} catch (Throwable t) {}
			return this;
		}

		public Builder setRequestId(String requestId) {
			try {
				setRequestIdMethod.invoke(builder, requestId);
			} catch (Throwable t) {}
			return this;
		}

		/**
		 * -1 never expires.
		 */
		public Builder setExpirationDuration(long durationMillis) {
			try {
				setExpirationDurationMethod.invoke(builder, durationMillis);
			} catch (Throwable t) {}
			return this;
		}

		/**
		 * Bits: 1 enter, 2 exit, 4 dwell.
		 */
		public Builder setTransitionTypes(int transitionTypes) {
			try {
				// The bits combine, so 3 asks for both enter and exit.
				setTransitionTypesMethod.invoke(builder, transitionTypes);
			} catch (Throwable t) {}
			return this;
		}

		public Geofence build() {
			Object geofence = null;
			try {
				geofence = buildMethod.invoke(builder, (Object[]) null);
			} catch (Throwable t) {}
			return new Geofence(geofence);
		}

		/**
		 * Private: only Geofence.init calls it, so its result counts toward that one.
		 */
		private static boolean init() {
			boolean available = false;

			try {
				_Builder = Class.forName("com.google.android.gms.location.Geofence$Builder");
				builderConstructor = _Builder.getConstructor((Class<?>[]) null);
				setCircularRegionMethod = _Builder.getMethod("setCircularRegion", new Class<?>[] { double.class, double.class, float.class });
				setRequestIdMethod = _Builder.getMethod("setRequestId", new Class<?>[] { String.class });
				setExpirationDurationMethod = _Builder.getMethod("setExpirationDuration", new Class<?>[] { long.class });
				setTransitionTypesMethod = _Builder.getMethod("setTransitionTypes", new Class<?>[] { int.class });
				buildMethod = _Builder.getMethod("build", (Class<?>[]) null);
				available = true;
			} catch (Throwable t) {}

			return available;
		}
	}
}
