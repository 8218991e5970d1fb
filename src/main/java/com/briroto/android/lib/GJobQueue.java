/*
 * Declares a worker queue of jobs. It is started with a limit and stopped either synchronously or
 * not, it takes jobs either directly or deferred to its handler, and it keeps failed jobs in a
 * retry list for later.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;

/**
 * Runs jobs on worker threads; failed jobs wait for a delayed retry.
 */
public interface GJobQueue
{
    boolean start(int limit);
    /**
     * With sync set, the caller waits for the stop to finish.
     */
    void stop(boolean sync);
    void setActive(boolean active);
    boolean isRunning();
    boolean isExiting();
    GHandler getHandler();
    void addJob(GJob job);
    /**
     * With defer set, the job is added later from the handler.
     */
    void addJob(GJob job, boolean defer);
    boolean removeJob(GJob job);
    /**
     * Takes the next job for a worker to run.
     */
    GJob pop();
    void retryDelayed(GJob job, long delay);
    void handleRetry(GCommon context);
    int getRetryQueueLength();
    /**
     * Replays every waiting retry; reset decides whether the jobs are reset first.
     */
    void retryAll(boolean reset);
}
