package com.briroto.android.lib;

import com.briroto.android.core.GHandler;

/**
 * Worker loop: pop a job, process it unless aborted, drop it from the active list, then run
 * completion either on the handler or inline.
 */
class JobWorker implements Runnable
{
    class JobCompletion implements Runnable
    {
        private GJob job;

        public JobCompletion(GJob job)
        {
            this.job = job;
        }

        @Override
        public void run()
        {
            // A job aborted while processing gets onAbort instead of onComplete. onDetach always
            // runs last.
            if (job.isAborted())
            {
                job.onAbort();
            }
            else
            {
                job.onComplete();
            }
            job.onDetach();
        }
    }

    private GJobQueue _jobQueue;
    private GHandler _handler;

    public JobWorker(GJobQueue jobQueue, GHandler handler)
    {
        _jobQueue = jobQueue;
        _handler = handler;
    }

    @Override
    public void run()
    {
        try
        {
            while (!_jobQueue.isExiting())
            {
                // Remove the job from the list.
                GJob job = _jobQueue.pop();

                // Thread is exiting.
                if (_jobQueue.isExiting())
                {
                    // pop() returns null on stop, so exiting is checked before the job is used.
                    break;
                }

                // Check for valid job status.
                if (job != null)
                {
                    // Process the job if it has not been aborted
                    try
                    {
                        if (!job.isAborted())
                        {
                            // If the process call throws something nasty, isolate it.
                            job.onProcess();
                        }
                    }
                    catch (Exception ex)
                    {
                        // An exception from onProcess is logged, and the job is still removed and
                        // completed.
                        Debug.ex(ex, true);
                    }

                    // Remove the job from the active list
                    _jobQueue.removeJob(job);

                    // Thread is exiting.
                    if (_jobQueue.isExiting())
                    {
                        // Once the queue is exiting, no completion callback is run.
                        break;
                    }

                    // Handle completion in the relevant thread.
                    Runnable rc = new JobCompletion(job);
                    if (job.useHandler())
                    {
                        _handler.post(rc);
                    }
                    else
                    {
                        rc.run();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Debug.ex(ex, true);
        }

        // Clear pointers
        _jobQueue = null;
    }
}
