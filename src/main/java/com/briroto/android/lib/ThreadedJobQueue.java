/*
 * Runs jobs on a fixed pool of worker threads and parks jobs that ask to be retried later. addJob
 * appends under the mutex and releases one semaphore permit. Each JobWorker blocks in pop, which
 * moves the first job into activeJobs and schedules it, and the worker calls removeJob when
 * processing ends. Retries are RetryEntry runnables posted on the handler that call handleRetry,
 * which requeues the job through onRetry. In background mode 1, setActive pauses and resumes
 * retries, and stop aborts every job and wakes each thread to exit.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.GSemaphore;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class ThreadedJobQueue implements GJobQueue
{
    /**
     * Starts false when background mode is 1, and after that only setActive changes it; retries
     * are timed on the handler only while it is true.
     */
    private boolean active;
    /**
     * Set by stop and cleared by start; workers and pop check it after each wait, so they exit
     * instead of taking new work.
     */
    private boolean exiting;
    /**
     * Gets one permit per added job plus one per thread at stop; a permit can find the job list
     * empty, in which case pop returns null.
     */
    private GSemaphore semaphore;
    private GVector<Thread> threads;
    private GVector<RetryWrapper> retryQueue;
    private GMutex mutex;
    private GVector<GJob> jobs;
    /**
     * Jobs handed to a worker and not yet passed to removeJob, kept so that stop can abort them.
     */
    private GVector<GJob> activeJobs;
    private GHandler _handler;

    public ThreadedJobQueue(GHandler handler)
    {
        exiting = false;

        semaphore = HalFactory.createSemaphore();
        threads = new GVector<>();

        mutex = HalFactory.createMutex();
        jobs = new GVector<>();
        activeJobs = new GVector<>();

        _handler = handler;

        active = (1 != Concurrent.getBackgroundMode());
        retryQueue = new GVector<>();
    }

    //---------------------------------------------------------------------
    // Thread Control
    //---------------------------------------------------------------------

    @Override
    public boolean start(int limit)
    {
        // A second start while threads exist is refused; stop empties the thread list, so the
        // queue can be started again.
        if (!threads.isEmpty())
        {
            return false;
        }

        exiting = false;

        // Fire up the worker threads.
        for (int i = 0; i < limit; ++i)
        {
            // Every worker shares this queue and this handler, so completions of useHandler jobs
            // are posted to that handler.
            Runnable worker = new JobWorker(Helpers.<GJobQueue>wrapThis(this), _handler);
            Thread thread = HalFactory.createThread(worker);
            thread.start();
            threads.addElement(thread);
        }
        return true;
    }

    @Override
    public void stop(boolean sync)
    {
        // Set the exiting variable.
        exiting = true;

        // Remove all pending jobs
        try
        {
            // Pending jobs are aborted and dropped without onAbort, and active jobs are only
            // flagged; a worker that finishes one afterwards sees exiting and skips its
            // completion, and parked retries get onAbort directly.
            mutex.block();

            Enumeration<GJob> e = jobs.elements();
            while (e.hasMoreElements())
            {
                // Each abort is caught on its own, so one throwing job does not stop the rest from
                // being aborted.
                try
                {
                    e.nextElement().abort();
                }
                catch (Exception abortEx)
                {
                    Debug.ex(abortEx, true);
                }
            }
            jobs.removeAllElements();

            e = activeJobs.elements();
            while (e.hasMoreElements())
            {
                try
                {
                    e.nextElement().abort();
                }
                catch (Exception abortEx)
                {
                    Debug.ex(abortEx, true);
                }
            }
            activeJobs.removeAllElements();

            Enumeration<RetryWrapper> ex = retryQueue.elements();
            while (ex.hasMoreElements())
            {
                RetryWrapper entry = ex.nextElement();
                try
                {
                    entry.getJob().onAbort();
                }
                catch (Exception abortEx)
                {
                    Debug.ex(abortEx, true);
                }
            }
            retryQueue.removeAllElements();

            mutex.unblock();
        }
        catch (Exception ex)
        {
            Debug.ex(ex, true);
        }

        // Add semaphores to wake up threads for exiting.
        int length = threads.size();
        if (length != 0)
        {
            // One permit per thread wakes every worker blocked in pop, which sees exiting and
            // returns null.
            semaphore.notify(length);

            // Wait for threads to exit.
            if (sync)
            {
                // With sync, the caller blocks until every worker returns; otherwise threads may
                // still be finishing when the list is cleared.
                Enumeration<Thread> e = threads.elements();
                while (e.hasMoreElements())
                {
                    try
                    {
                        e.nextElement().join();
                    }
                    catch (Exception ex)
                    {
                        Debug.ex(ex, true);
                    }
                }
            }
            threads.removeAllElements();
        }
    }

    @Override
    public void setActive(boolean active)
    {
        // Outside background mode 1 the queue stays active and this call does nothing.
        if (1 != Concurrent.getBackgroundMode())
        {
            return;
        }

        boolean different = (active != this.active);
        if (!different)
        {
            return;
        }

        this.active = active;
        // Resuming moves each parked retry straight to the job list, or to onAbort if it was
        // aborted meanwhile, without calling onRetry.
        if (this.active)
        {
            Enumeration<RetryWrapper> e = retryQueue.elements();
            while (e.hasMoreElements())
            {
                GJob job = e.nextElement().getJob();
                if (job.isAborted())
                {
                    job.onAbort();
                }
                else
                {
                    addJob(job);
                }
            }
            retryQueue.removeAllElements();
        }
        else
        {
            // Pausing cancels the pending handler posts but keeps the entries, so retryAll or a
            // later resume can still requeue them.
            Enumeration<RetryWrapper> e = retryQueue.elements();
            while (e.hasMoreElements())
            {
                _handler.cancel(e.nextElement());
            }
        }
    }

    @Override
    public boolean isRunning()
    {
        // True only while start has created at least one thread and stop has not cleared them.
        return (threads.size() > 0);
    }

    @Override
    public boolean isExiting()
    {
        return exiting;
    }

    //---------------------------------------------------------------------
    // GJobQueue Methods
    //---------------------------------------------------------------------

    @Override
    public GHandler getHandler()
    {
        return _handler;
    }

    @Override
    public void addJob(GJob job)
    {
        try
        {
            mutex.block();

            jobs.addElement(job);

            // The permit is released only after the job is in the list, so the worker that takes
            // it finds the job.
            mutex.unblock();

            // Add a semaphore to schedule the new job.
            semaphore.notify(1);
        }
        catch (Exception ex)
        {
            Debug.ex(ex, true);
        }
    }

    @Override
    public void addJob(GJob job, boolean defer)
    {
        if (defer)
        {
            // Deferring posts the add to the handler, so the job is queued only when that runnable
            // runs.
            _handler.post(new DeferredAddJob(Helpers.<GJobQueue>wrapThis(this), job));
        }
        else
        {
            addJob(job);
        }
    }

    @Override
    public boolean removeJob(GJob job)
    {
        try
        {
            mutex.block();
            activeJobs.removeElement(job);
            mutex.unblock();
        }
        catch (Exception ex)
        {
            Debug.ex(ex, true);
        }
        return false;
    }

    @Override
    public GJob pop()
    {
        // Acquire a semaphore.
        semaphore.acquire();

        // Thread is exiting.
        if (isExiting())
        {
            // Exiting wins over any remaining jobs, which stop has already cleared.
            return null;
        }

        GJob job = null;
        try
        {
            mutex.block();
            int length = jobs.size();
            // A permit that finds an empty list yields null, which the worker skips before waiting
            // again.
            if (length != 0)
            {
                job = jobs.elementAt(0);
                jobs.removeElementAt(0);
                // The job is marked active and given the queue and handler under the same lock
                // that stop takes, so stop cannot miss it between the two lists.
                activeJobs.addElement(job);
                job.onSchedule(Helpers.<GJobQueue>wrapThis(this), _handler);
            }
        }
        catch (Exception ex)
        {
            Debug.ex(ex, true);
        }
        finally
        {
            mutex.unblock();
        }
        if (null == job)
        {
            return null;
        }
        return job;
    }

    //---------------------------------------------------------------------
    // Retry Handling
    //---------------------------------------------------------------------

    @Override
    public void retryDelayed(GJob job, long delay)
    {
        // The retry entry is always recorded; while inactive it is only parked until setActive or
        // retryAll.
        RetryEntry entry = new RetryEntry(Helpers.<GJobQueue>wrapThis(this), job);
        retryQueue.addElement(entry);
        if (active)
        {
            _handler.postDelayed(entry, delay);
        }
    }

    @Override
    public void handleRetry(GCommon context)
    {
        // A retry that fires while stopped, exiting or paused is ignored, and its entry stays in
        // retryQueue.
        if (!isRunning() || isExiting() || !active)
        {
            return;
        }

        // Attempt to re-add the job so that it starts up again
        RetryWrapper entry = (RetryWrapper)context;
        try
        {
            mutex.block();
            // The entry is removed before requeueing, so getRetryQueueLength counts only jobs
            // still waiting.
            retryQueue.removeElement(entry);
            mutex.unblock();
        }
        catch (Exception ex)
        {
            Debug.ex(ex, true);
        }

        requeueJob(entry.getJob());
    }

    @Override
    public int getRetryQueueLength()
    {
        return retryQueue.size();
    }

    @Override
    public void retryAll(boolean reset)
    {
        // Only retry while the queue is inactive
        if (active)
        {
            // While active, the handler times the retries, so this does nothing.
            return;
        }

        // Loop through all pending retries and requeue their jobs
        Enumeration<RetryWrapper> e = retryQueue.elements();
        while (e.hasMoreElements())
        {
            RetryWrapper entry = e.nextElement();
            // Cancelling the delayed post keeps handleRetry from also running for an entry
            // requeued here.
            _handler.cancel(entry);

            GJob job = entry.getJob();
            if (reset)
            {
                // reset runs before requeueJob calls onRetry, so the job's state is cleared first.
                job.reset();
            }
            requeueJob(job);
        }
        retryQueue.removeAllElements();
    }

    //---------------------------------------------------------------------
    // Private Methods
    //---------------------------------------------------------------------

    private void requeueJob(GJob job)
    {
        // onRetry runs only for jobs not yet aborted, and a job that aborts itself inside onRetry
        // gets onAbort instead of being added.
        if (!job.isAborted())
        {
            job.onRetry();
            if (!job.isAborted())
            {
                addJob(job);
                return;
            }
        }
        job.onAbort();
    }

    //---------------------------------------------------------------------
    // Private Classes
    //---------------------------------------------------------------------

    private class RetryWrapper implements GCommon, Runnable
    {
        /**
         * The base returns null and its run does nothing; RetryEntry supplies the job and the
         * retry call.
         */
        public GJob getJob()
        {
            return null;
        }

        @Override
        public void run()
        {
        }
    }

    private class RetryEntry extends RetryWrapper
    {
        private GJobQueue _jobQueue;
        private GJob job;

        public RetryEntry(GJobQueue jobQueue, GJob job)
        {
            _jobQueue = jobQueue;
            this.job = job;
        }

        @Override
        public GJob getJob()
        {
            return job;
        }

        @Override
        public void run()
        {
            // Runs on the handler after the delay and passes itself, so handleRetry can remove
            // this exact entry.
            _jobQueue.handleRetry(Helpers.<GCommon>wrapThis(this));
        }
    }

    private class DeferredAddJob implements Runnable
    {
        private GJobQueue _jobQueue;
        private GJob job;

        public DeferredAddJob(GJobQueue jobQueue, GJob job)
        {
            _jobQueue = jobQueue;
            this.job = job;
        }

        @Override
        public void run()
        {
            // Calls the immediate addJob, so the job enters the list and a permit is released only
            // at this point.
            _jobQueue.addJob(job);
        }
    }
}
