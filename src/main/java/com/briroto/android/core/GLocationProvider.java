/*
 * Source of fixes with start, stop and a started flag; fixes and state changes go to the single
 * GLocationListener set on it.
 */
package com.briroto.android.core;

public interface GLocationProvider extends GCommon
{
    void start();
    void stop();
    boolean isStarted();
    GLocation getLastKnownLocation();
    void setLocationListener(GLocationListener listener);
    void applyProfile(GLocationProfile profile);
}
