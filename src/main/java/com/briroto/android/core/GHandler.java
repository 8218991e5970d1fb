/*
 * Task queue: post now or after a delay in milliseconds, cancel by the same Runnable reference,
 * and test whether the current thread is the main thread.
 */
package com.briroto.android.core;

/**
 * Runs tasks on one thread's message loop.
 */
public interface GHandler extends GCommon
{
    void post(Runnable task);
    void postDelayed(Runnable task, long delayMillis);
    void cancel(Runnable task);
    boolean isMainThread();
}
