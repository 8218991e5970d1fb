/*
 * Keeps an offset, in milliseconds, between server time and the local clock from
 * Concurrent.getTime, so getTime returns local time corrected toward the server. It also records
 * the last server time and counts state changes.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Concurrent;

class CorrectedTimeImpl implements GCorrectedTime
{
    public void setServerTime(long serverTime)
    {
        // Update
        lastServerTime = serverTime;

        // Check if we need to adjust the bias.
        long diffMs = serverTime - Concurrent.getTime();
        // The bias is replaced when none is set, when the new difference is larger, or when it is
        // at least 15000 ms smaller. For example, with bias 2000 a difference of 1500 is ignored,
        // but -13000 is taken.
        if (!biasSet || (diffMs > bias) || (bias - diffMs >= 15000))
        {
            bias = diffMs;  // milliseconds
            biasSet = true;
        }
    }

    public long getLastServerTime()
    {
        return lastServerTime;
    }

    public long getTime()
    {
        return Concurrent.getTime() + bias;
    }

    public long getTime(long time)
    {
        return time + bias;
    }

    public boolean isBiasSet()
    {
        return biasSet;
    }

    /**
     * After this, the next setServerTime always replaces the bias.
     */
    public void flushBiasSetFlag()
    {
        biasSet = false;
    }

    public void stateChanged()
    {
        lastStateChangeTime = Concurrent.getTime();
        ++stateChangesCount;
    }

    public long getPlatformStartTime()
    {
        return platformStartTime;
    }

    public long getLastStateChangeTime()
    {
        return lastStateChangeTime;
    }

    public int getStateChangesCount()
    {
        return stateChangesCount;
    }

    private boolean biasSet = false;
    private long bias = 0;
    private long lastServerTime = 0;
    /**
     * Both start times are taken when the object is constructed.
     */
    private long platformStartTime = Concurrent.getTime();
    private long lastStateChangeTime = Concurrent.getTime();
    private int stateChangesCount = 0;
}
