/*
 * Adapts java.util.concurrent.Semaphore to GSemaphore: acquire waits for a permit ignoring
 * interrupts, and notify adds count permits.
 */
package com.briroto.android.hal;

/**
 * Starts with no permits.
 */
class Semaphore implements GSemaphore
{
    private final java.util.concurrent.Semaphore _semaphore = new java.util.concurrent.Semaphore(0);

    @Override
    public void acquire()
    {
        _semaphore.acquireUninterruptibly();
    }

    @Override
    public void notify(int count)
    {
        _semaphore.release(count);
    }
}
