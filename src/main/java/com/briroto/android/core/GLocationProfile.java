/*
 * Read-only settings taken from a GLocationProfileBuilder. Each getter matches one builder setter
 * except getProfile, whose value the builder receives when it is created. isEqual compares against
 * any GCommon.
 */
package com.briroto.android.core;

/**
 * Location settings for one profile (0 background, 1 foreground, 2 not viewing, 3 viewing).
 */
public interface GLocationProfile extends GCommon
{
    int getProfile();
    int getMode();
    int getSource();
    double getDistance();
    double getAccuracy();
    int getFrequency();
    int getPriority();
    int getActivity();
    boolean isAutoPauseEnabled();
    boolean isSignificantLocationChangeMonitoringEnabled();
    boolean isEqual(GCommon ref);
}
