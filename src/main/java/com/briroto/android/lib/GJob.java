/*
 * Declares the callbacks that a GJobQueue makes on one job, from scheduling through processing to
 * completion, abort or retry.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;

/**
 * A unit of work run by a GJobQueue: onProcess on a worker thread, then onComplete, or onAbort
 * once aborted, inline or on the handler as useHandler() says.
 */
public interface GJob
{
    /**
     * Hands the job its queue and the handler that useHandler refers to.
     */
    void onSchedule(GJobQueue jobQueue, GHandler handler);
    void onDetach();
    boolean isAborted();
    void abort();
    void onAbort();
    boolean useHandler();
    void onProcess();
    /**
     * Called when the job comes back from a delayed retry.
     */
    void onRetry();
    void onComplete();
    void reset();
}
