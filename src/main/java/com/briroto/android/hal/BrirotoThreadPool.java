/*
 * Creates one shared cached thread pool on the first instance() call and hands it tasks through
 * submit. No method shuts it down.
 */
package com.briroto.android.hal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * One process-wide pool for the SDK's background work (sockets, contacts, calendar, uploads).
 * Threads are created as needed, reused while idle and are daemons, so they never keep the
 * process alive.
 */
public class BrirotoThreadPool
{
    private static BrirotoThreadPool _instance;

    private final ExecutorService _executor;

    private BrirotoThreadPool()
    {
        _executor = Executors.newCachedThreadPool(new ThreadFactory()
        {
            // Numbers the threads BrirotoPool-1, BrirotoPool-2 and so on; newThread is
            // synchronized so that concurrent creations cannot share a number.
            private int _count = 0;

            @Override
            public synchronized Thread newThread(Runnable task)
            {
                Thread thread = new Thread(task, "BrirotoPool-" + (++_count));
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static synchronized BrirotoThreadPool instance()
    {
        if (null == _instance)
        {
            _instance = new BrirotoThreadPool();
        }
        return _instance;
    }

    public Future<?> submit(Runnable task)
    {
        // The Future captures any exception the task throws, so a failure is seen only if the
        // caller calls get().
        return _executor.submit(task);
    }
}
