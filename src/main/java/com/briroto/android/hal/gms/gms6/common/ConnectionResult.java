/*
 * Wraps a Play Services connection result that is held as a plain Object, and reads its error code
 * through a Method that init() looks up once.
 */
package com.briroto.android.hal.gms.gms6.common;

import java.lang.reflect.Method;

public class ConnectionResult extends com.briroto.android.hal.gms.common.ConnectionResult {

	/**
	 * Stays null until init() succeeds, so isSupported() reports false before then. The gms6
	 * client layer also uses it as the parameter type when it looks up onConnectionFailed.
	 */
	public static Class<?> _ConnectionResult = null;

	private static Method getErrorCodeMethod = null;

	private Object nativeResult = null;

	public ConnectionResult(Object nativeResult) {
		this.nativeResult = nativeResult;
	}

	public static boolean isSupported() {
		boolean supported = false;

		supported = (null != _ConnectionResult);

		return supported;
	}

	@Override
	public int getErrorCode() {
		// Error code reported when the call through reflection fails.
		int code = 8;

		try {
			// Before init(), or with a null wrapped object, the invoke throws and the code stays
			// 8.
			Integer result = (Integer) getErrorCodeMethod.invoke(nativeResult, (Object[]) null);
			code = result.intValue();
		} catch (Throwable t) {}

		return code;
	}

	public static boolean init() {
		boolean available = false;

		try {
			_ConnectionResult = Class.forName("com.google.android.gms.common.ConnectionResult");
			getErrorCodeMethod = _ConnectionResult.getMethod("getErrorCode", (Class<?>[]) null);
			available = true;
		} catch (Throwable t) {}

		return available;
	}
}
