/*
 * Default GJob implementation for subclasses to extend. onSchedule stores the queue and handler
 * and clears the abort flag, so a rescheduled job starts fresh, and onDetach drops both
 * references. abort only raises a flag that the job must check itself. Every other callback is
 * empty, and useHandler returns false.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;

class BaseJob implements GJob
{
    protected GJobQueue             _jobQueue;
    protected GHandler              _handler;
    /**
     * Raised by abort; a running onProcess keeps going unless the subclass polls this flag.
     */
    protected boolean               _aborted;

    public BaseJob()
    {
        _jobQueue = null;
        _aborted = false;
    }

    //---------------------------------------------------------------------
    // GJob Methods
    //---------------------------------------------------------------------

    @Override
    public void onSchedule(GJobQueue jobQueue, GHandler handler)
    {
        _jobQueue = jobQueue;
        _handler = handler;
        _aborted = false;
    }

    @Override
    public void onDetach()
    {
        _jobQueue = null;
        _handler = null;
    }

    @Override
    public boolean isAborted()
    {
        return _aborted;
    }

    @Override
    public void abort()
    {
        _aborted = true;
    }

    @Override
    public void onAbort()
    {
    }

    @Override
    public boolean useHandler()
    {
        return false;
    }

    @Override
    public void onProcess()
    {
    }

    @Override
    public void onRetry()
    {
    }

    @Override
    public void onComplete()
    {
    }

    @Override
    public void reset()
    {
    }
}
