/*
 * Static helpers for the engine's clock, its background mode and sleeps that respect interrupts.
 * The clock is the wall clock, so its value jumps when the device time is changed.
 */
package com.briroto.android.hal;

/**
 * Time and thread helpers.
 */
public class Concurrent
{
    /**
     * Wall clock time in milliseconds.
     */
    public static long getTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * How the platform treats the SDK in the background: 1 when work stops while the app is
     * inactive, 2 when deactivation is deferred and expiry timers are left to the server, 0 when
     * work goes on as in the foreground. An Android app keeps running under the SDK's service, so
     * this is 0.
     */
    public static int getBackgroundMode()
    {
        return 0;
    }

    /**
     * An interrupt ends the sleep early and stays set on the thread.
     */
    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // Catching InterruptedException clears the flag, so it is set again here.
            Thread.currentThread().interrupt();
        }
    }
}
