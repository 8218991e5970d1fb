/*
 * Declares a setter for each setting of a location profile, so the engine can build profiles field
 * by field.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLocationProfile;

public interface GLocationProfilePrivate extends GLocationProfile
{
    void setProfile(int profile);
    void setMode(int mode);
    void setSource(int source);
    void setDistance(double distance);
    void setAccuracy(double accuracy);
    void setFrequency(int frequency);
    void setPriority(int priority);
    void setActivity(int activity);
    void setAutoPauseEnabled(boolean enabled);
    /**
     * These two flags switch independent behaviours of the profile.
     */
    void setSignificantLocationChangeMonitoringEnabled(boolean enabled);
}
