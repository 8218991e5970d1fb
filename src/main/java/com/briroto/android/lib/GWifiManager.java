package com.briroto.android.lib;

/**
 * Watches which wifi network the device is on, and activates each registered service while the
 * device is on that service's network.
 */
interface GWifiManager
{
    /**
     * Reads the current network; while pulling it reads it again every period.
     */
    interface WifiProvider
    {
        void enablePulling(boolean enable, int period);
    }

    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);
    void add(ServiceProvider provider);
    WifiProvider getWifiProvider();
}
