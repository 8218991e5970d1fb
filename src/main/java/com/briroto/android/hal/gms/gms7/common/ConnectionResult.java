/*
 * Adapts a Play services ConnectionResult object, held untyped, to the app's own ConnectionResult
 * type by calling its getErrorCode through reflection; init must run first to resolve the class
 * and method, and isSupported then reports whether the class was found.
 */
package com.briroto.android.hal.gms.gms7.common;

import java.lang.reflect.Method;

/**
 *  Simple wrapper around Google Play's ConnectionResult
 *
 */
public class ConnectionResult extends com.briroto.android.hal.gms.common.ConnectionResult {
    private Object self = null;

    public ConnectionResult(Object o) {
        self = o;
    }

    public static boolean isSupported() {
        return _ConnectionResult != null;
    }

    @Override
    public int getErrorCode() {
        try {
            // Any reflection failure, including init not having run, yields the fixed code 8
            // instead of an exception.
            return (Integer) errorCodeMethod.invoke(self, (Object[]) null);
        } catch (Throwable t) {
            return 8;
        }
    }

    public static Class<?> _ConnectionResult;
    private static Method errorCodeMethod;

    public static boolean init() {
        boolean result = false;

        try {
            _ConnectionResult = Class.forName("com.google.android.gms.common.ConnectionResult");
            errorCodeMethod = _ConnectionResult.getMethod("getErrorCode", (Class<?>[]) null);

            result = true;
        } catch (Throwable t) {
        }

        return result;
    }
}
