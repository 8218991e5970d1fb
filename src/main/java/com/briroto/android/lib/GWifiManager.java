/*
 * Declares the wifi watcher. It reads the current network through its provider, pulling regularly
 * if enabled, and activates each registered service while the device is on that service's network.
 */
package com.briroto.android.lib;

/**
 * Watches which wifi network the device is on, and activates each registered service while the
 * device is on that service's network.
 */
public interface GWifiManager
{
    /**
     * Reads the current network; while pulling it reads it again every period.
     */
    interface WifiProvider
    {
        /**
         * For example, enablePulling(true, 30) reads again every 30 time units; false stops it.
         */
        void enablePulling(boolean enable, int period);
    }

    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);
    /**
     * Reads the current network again, as Android reports that it changed.
     */
    void readNetwork();
    /**
     * Each provider added is activated while its network is current.
     */
    void add(ServiceProvider provider);
    WifiProvider getWifiProvider();
}
