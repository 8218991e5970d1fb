/*
 * Declares how the engine drives location tracking. It covers the lifecycle, the location and
 * proximity providers, geofence events, monitoring of regions, and switching between location
 * profiles.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GLocationManager;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;

/**
 * Implements both listener interfaces, so the manager itself receives the callbacks from its
 * location and proximity providers.
 */
public interface GLocationManagerPrivate extends GLocationManager, GLocationListener, GProximityListener
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);
    void setProximityProvider(GProximityProvider provider);
    GLocationProvider getLocationProvider();
    GProximityProvider getProximityProvider();
    boolean isFilteringEnabled();
    void handleGeofence(String id, int eventType);
    void restartProvider();
    void startMonitoring(GRegion region);
    void stopMonitoring(GRegion region);
    /**
     * With force set, the manager re-evaluates even when nothing has changed.
     */
    void startStopLocation(boolean force);
    boolean areProfilesEnabled();
    GLocationProfile getCurrentProfile();
    GLocationProfile getProfile(int index);
    /**
     * Picks the current profile again; with force set it is applied even if it is unchanged.
     */
    void updateProfile(boolean force);
}
