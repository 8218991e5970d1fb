/*
 * Posts, delays and cancels tasks on the main thread through one Handler bound to the main looper,
 * and tells whether the caller is already on that thread.
 */
package com.briroto.android.hal;

import android.os.Handler;
import android.os.Looper;

import com.briroto.android.core.GHandler;

/**
 * Runs tasks on the main thread's looper.
 */
class AndroidHandler implements GHandler
{
    private final Handler _handler = new Handler(Looper.getMainLooper());

    @Override
    public void post(Runnable task)
    {
        _handler.post(task);
    }

    @Override
    public void postDelayed(Runnable task, long delayMillis)
    {
        _handler.postDelayed(task, delayMillis);
    }

    @Override
    public void cancel(Runnable task)
    {
        // Removes only pending posts of this same Runnable instance, so a caller must keep the
        // object it posted in order to cancel it.
        _handler.removeCallbacks(task);
    }

    @Override
    public boolean isMainThread()
    {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
