/*
 * Caches the Pathsense provider class once Class.forName finds it, and init() reports whether it
 * is present.
 */
package com.briroto.android.hal.pathsense;

/**
 * Looks for the Pathsense location SDK, which an app may bundle for low-power geofencing. Like
 * GooglePlayServicesUtil it is reached by reflection only, so apps without it run unchanged.
 */
public class ProximityProviderPathSense {

    private static Class<?> pathsenseApiClass = null;

    /**
     * True when the Pathsense SDK is in the app. Repeat calls look it up only until it is found.
     */
    public static boolean init() {
        if (null == pathsenseApiClass) {
            try {
                // Any Throwable, such as ClassNotFoundException or NoClassDefFoundError, is
                // swallowed, so an absent SDK simply yields false.
                pathsenseApiClass = Class.forName("com.pathsense.android.sdk.location.PathsenseLocationProviderApi");
            } catch (Throwable t) {
            }
        }
        return (null != pathsenseApiClass);
    }
}
