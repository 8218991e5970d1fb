/*
 * Listeners are added with a requested interval in milliseconds and removed by passing the same
 * listener. isSupported tells whether recognition is available on the device.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Recognizes what the user is doing (driving, cycling, walking, still).
 */
public interface GActivityProvider extends GCommon
{
    boolean isSupported();
    void registerUpdates(GActivityListener listener, long intervalMillis);
    void removeUpdates(GActivityListener listener);
}
