/*
 * Declares how the engine drives the network manager and tells it about request outcomes and
 * changes in push availability.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GNetworkManager;

/**
 * Internal side of the network manager: lifecycle, request outcomes and push availability.
 */
public interface GNetworkManagerPrivate extends GNetworkManager
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void updatePushAvailability();
    void requestCompleted(boolean success);
}
