/*
 * Engine-side battery manager: start and stop bind it to an instance, updateStatus rereads the
 * battery, setKeepAwake keeps the device awake, and logBatteryEvent records the battery state for
 * a ticket. getProvider gives the last reading, of which only the plugged state is declared.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GTicket;

/**
 * Internal side of the battery manager: lifecycle, reading the battery, keeping the device awake
 * and logging the battery state with the diagnostics.
 */
public interface GBatteryManagerPrivate extends GBatteryManager
{
    /**
     * The device's battery as last read.
     */
    interface BatteryProvider
    {
        boolean isPlugged();
    }

    void start(GBrirotoPrivate briroto);
    void stop();
    void updateStatus();
    void setKeepAwake();
    void logBatteryEvent(GTicket ticket);
    BatteryProvider getProvider();
}
