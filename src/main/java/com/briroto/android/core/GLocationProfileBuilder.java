/*
 * Setter side of GLocationProfile: CoreFactory creates it with the profile number, and
 * getLocationProfile returns the settings collected through the setters.
 */
package com.briroto.android.core;

public interface GLocationProfileBuilder extends GCommon
{
    void setMode(int mode);
    void setSource(int source);
    void setDistance(double distance);
    void setAccuracy(double accuracy);
    void setFrequency(int frequency);
    void setPriority(int priority);
    void setActivity(int activity);
    void setAutoPauseEnabled(boolean enabled);
    void setSignificantLocationChangeMonitoringEnabled(boolean enabled);
    GLocationProfile getLocationProfile();
}
