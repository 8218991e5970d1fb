/*
 * Reads activity recognition results out of a broadcast Intent through the library's static
 * methods, which init looks up. hasResult and extractResult are static checks on the intent; an
 * instance holds the library's result object and hands out its most probable activity wrapped in
 * DetectedActivity. Every call catches its failures, so before init, or without the library,
 * hasResult gives false and extractResult gives null.
 */
package com.briroto.android.hal.gms.location;

import android.content.Intent;

import java.lang.reflect.Method;

/**
 * Wraps the library's ActivityRecognitionResult, read from an activity update broadcast.
 */
public class ActivityRecognitionResult {

	private static Method hasResultMethod = null;
	private static Method extractResultMethod = null;
	private static Method getMostProbableActivityMethod = null;

	/**
	 * The library's result object; never null, since extractResult only builds an instance around
	 * a non-null one.
	 */
	private Object result = null;

	private ActivityRecognitionResult(Object result) {
		this.result = result;
	}

	/**
	 * False too when the library is absent.
	 */
	public static boolean hasResult(Intent intent) {
		boolean has = false;
		try {
			has = ((Boolean) hasResultMethod.invoke(null, intent)).booleanValue();
		} catch (Throwable t) {}
		return has;
	}

	/**
	 * Null when the intent carries no result.
	 */
	public static ActivityRecognitionResult extractResult(Intent intent) {
		Object result = null;
		try {
			result = extractResultMethod.invoke(null, intent);
		} catch (Throwable t) {}
		return (null != result) ? new ActivityRecognitionResult(result) : null;
	}

	public DetectedActivity getMostProbableActivity() {
		Object activity = null;
		try {
			activity = getMostProbableActivityMethod.invoke(result, (Object[]) null);
		} catch (Throwable t) {}
		// Always returns a wrapper, holding null when the call failed, and its getters then fall
		// back to UNKNOWN and 0.
		return new DetectedActivity(activity);
	}

	public static boolean init() {
		boolean available = false;

		try {
			Class<?> resultClass = Class.forName("com.google.android.gms.location.ActivityRecognitionResult");
			hasResultMethod = resultClass.getMethod("hasResult", new Class<?>[] { Intent.class });
			extractResultMethod = resultClass.getMethod("extractResult", new Class<?>[] { Intent.class });
			getMostProbableActivityMethod = resultClass.getMethod("getMostProbableActivity", (Class<?>[]) null);
			available = true;
		} catch (Throwable t) {}

		return available;
	}
}
