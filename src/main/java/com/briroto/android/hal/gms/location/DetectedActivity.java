/*
 * Wraps the library's DetectedActivity object and reads its type and confidence through Method
 * objects that init looks up. Each getter catches any failure, including a null activity or an
 * init that never ran, and falls back to UNKNOWN or 0, so callers always get a number.
 */
package com.briroto.android.hal.gms.location;

import java.lang.reflect.Method;

/**
 * Wraps the library's DetectedActivity: one activity and how sure the library is of it.
 */
public class DetectedActivity {

	/**
	 * Type codes as getType returns them; 6 has no constant here, and getType passes any value
	 * through unchanged.
	 */
	public static final int IN_VEHICLE = 0;
	public static final int ON_BICYCLE = 1;
	public static final int ON_FOOT = 2;
	public static final int STILL = 3;
	public static final int UNKNOWN = 4;
	public static final int TILTING = 5;
	public static final int WALKING = 7;
	public static final int RUNNING = 8;

	private static Method getTypeMethod = null;
	private static Method getConfidenceMethod = null;

	private Object activity = null;

	public DetectedActivity(Object activity) {
		this.activity = activity;
	}

	/**
	 * UNKNOWN when it cannot be read.
	 */
	public int getType() {
		int type = UNKNOWN;
		try {
			type = ((Integer) getTypeMethod.invoke(activity, (Object[]) null)).intValue();
		} catch (Throwable t) {}
		return type;
	}

	/**
	 * 0 to 100; 0 when it cannot be read.
	 */
	public int getConfidence() {
		int confidence = 0;
		try {
			confidence = ((Integer) getConfidenceMethod.invoke(activity, (Object[]) null)).intValue();
		} catch (Throwable t) {}
		return confidence;
	}

	public static boolean init() {
		boolean available = false;

		try {
			Class<?> activityClass = Class.forName("com.google.android.gms.location.DetectedActivity");
			getTypeMethod = activityClass.getMethod("getType", (Class<?>[]) null);
			getConfidenceMethod = activityClass.getMethod("getConfidence", (Class<?>[]) null);
			available = true;
		} catch (Throwable t) {}

		return available;
	}
}
