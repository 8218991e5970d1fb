/*
 * Event sink that starts and stops location through the GLocationProvider set on it and reports
 * the latest GLocation and an int state. Filtering and profiles can each be switched on or off,
 * and a single GLocationProfile, which carries its own profile number, can be replaced.
 */
package com.briroto.android.api;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;

/**
 * The device's own location: the provider that feeds it, the location profiles and the state.
 * Events are of type 8.
 */
public interface GLocationManager extends GEventSink
{
    GLocation getLocation();
    int startLocation();
    int stopLocation(boolean kill);
    void setLocationProvider(GLocationProvider provider);
    int getLocationState();
    void enableFiltering(boolean enable);
    void enableProfiles(boolean enable);
    boolean updateProfile(GLocationProfile profile);
}
