/*
 * Wraps a ReentrantLock behind GMutex: the same thread may block again, and must unblock once for
 * each block.
 */
package com.briroto.android.hal;

import java.util.concurrent.locks.ReentrantLock;

class Mutex implements GMutex
{
    private final ReentrantLock _lock = new ReentrantLock();

    @Override
    public void block()
    {
        _lock.lock();
    }

    @Override
    public void unblock()
    {
        _lock.unlock();
    }
}
