/*
 * Reaches the Google Play services LocationRequest class by reflection, so this code runs whether
 * or not that library is in the app. init() must run first: it looks up the class and its create,
 * setPriority and setInterval methods into static fields. create() then builds a wrapper, and the
 * setters chain by returning this. Every reflective call swallows any Throwable, so before a
 * successful init the wrapper also holds null and its setters have no effect.
 */
package com.briroto.android.hal.gms.location;

import java.lang.reflect.Method;

/**
 * Wraps the library's LocationRequest. Without the library the wrapper holds null and its setters
 * do nothing.
 */
public class LocationRequest {

	public static Class<?> _LocationRequest = null;

	private static Method createMethod = null;
	private static Method setPriorityMethod = null;
	private static Method setIntervalMethod = null;

	private Object request = null;

	private LocationRequest(Object request) {
		this.request = request;
	}

	public static LocationRequest create() {
		Object request = null;
		try {
			// A null argument array invokes the static no-argument create. If createMethod is
			// still null, the NullPointerException is caught and request stays null.
			request = createMethod.invoke(null, (Object[]) null);
		} catch (Throwable t) {}
		return new LocationRequest(request);
	}

	/**
	 * The library's object, handed to its client calls.
	 */
	public Object getRequest() {
		return request;
	}

	/**
	 * 100 high accuracy, 102 balanced, 104 low power, 105 passive.
	 */
	public LocationRequest setPriority(int priority) {
		try {
			setPriorityMethod.invoke(request, priority);
		} catch (Throwable t) {}
		return this;
	}

	public LocationRequest setInterval(long millis) {
		try {
			setIntervalMethod.invoke(request, millis);
		} catch (Throwable t) {}
		return this;
	}

	public static boolean init() {
		boolean available = false;

		try {
			_LocationRequest = Class.forName("com.google.android.gms.location.LocationRequest");
			createMethod = _LocationRequest.getMethod("create", (Class<?>[]) null);
			setPriorityMethod = _LocationRequest.getMethod("setPriority", new Class<?>[] { int.class });
			setIntervalMethod = _LocationRequest.getMethod("setInterval", new Class<?>[] { long.class });
			// Set only after all four lookups succeed, so a true result means every method field
			// is filled.
			available = true;
		} catch (Throwable t) {}

		return available;
	}
}
