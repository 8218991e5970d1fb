/*
 * setServerTime feeds a server time to set the bias. The interface also counts state changes and
 * gives the platform start time and the time of the last change.
 */
package com.briroto.android.lib;

/**
 * The device clock corrected by the bias to the server's clock.
 */
public interface GCorrectedTime
{
    void setServerTime(long serverTime);
    long getTime();
    void flushBiasSetFlag();
    void stateChanged();
    long getPlatformStartTime();
    long getLastStateChangeTime();
    int getStateChangesCount();
}
