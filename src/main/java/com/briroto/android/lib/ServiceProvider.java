/*
 * Declares the calls a wifi-bound service gives the wifi manager: the SSID it matches, then
 * activate with the instance, and deactivate.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * A service bound to a wifi network: the wifi manager activates it while the device is on the
 * network named by getSSID, and deactivates it when the device leaves.
 */
interface ServiceProvider extends GCommon
{
    String getSSID();
    void activate(GBrirotoPrivate briroto);
    void deactivate();
}
