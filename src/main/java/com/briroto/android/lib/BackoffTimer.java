/*
 * Stateful wait calculator: each call returns the stored wait and multiplies it, capped, for the
 * next call.
 */
package com.briroto.android.lib;

/**
 * Exponential back-off: the first wait is 1 s and each next one is the previous times the
 * multiplier (1.5 unless set), up to 60 s, until reset.
 */
class BackoffTimer
{
    public BackoffTimer()
    {
        _multiplier = 1.5;
        reset();
    }

    public void setMultiplier(double multiplier)
    {
        // Affects only later growth. The current wait is kept until reset.
        _multiplier = multiplier;
    }

    /**
     * Returns the current wait and grows it for the next call.
     */
    public long getNextBackOffMillis()
    {
        long wait = _current;
        // With 1.5 the waits run 1000, 1500, 2250, 3375, then 5062, because the cast truncates
        // 5062.5. They stay at 60000 once the product passes the cap.
        _current = Math.min((long) (_current * _multiplier), MAX_INTERVAL);
        return wait;
    }

    public void reset()
    {
        _current = INITIAL_INTERVAL;
    }

    private static final long INITIAL_INTERVAL = 1000L;
    private static final long MAX_INTERVAL = 60000L;

    private double _multiplier;
    private long _current;
}
