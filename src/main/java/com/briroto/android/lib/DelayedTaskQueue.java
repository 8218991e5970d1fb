package com.briroto.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Each task is posted through a PendingTask wrapper. dueTimes maps wrappers to absolute due times,
 * and callers cancel by their own runnable, which each wrapper holds. While inactive, nothing sits
 * on the handler; due times are kept and replayed when reactivated.
 */
class DelayedTaskQueue implements GHandlerManager {
    private GHandler _handler;

    private boolean active = false;
    private GHashtable<Runnable, Long> dueTimes;

    public DelayedTaskQueue(GHandler handler) {
        this._handler = handler;
        this.dueTimes = new GHashtable<Runnable, Long>();
    }

    ///////////////////////
    // GHANDLER MANAGER //
    //////////////////////

    @Override
    public void stop() {
        Enumeration<Runnable> taskEnumerator = this.dueTimes.keys();
        while (taskEnumerator.hasMoreElements()) {
            Runnable pending = taskEnumerator.nextElement();
            this._handler.cancel(pending);
        }
        this.dueTimes.clear();
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;

        // If we're being set to be active, check if we have any pending
        // tasks we should run now that we're running again
        if (this.active) {
            // Copy temporary list of tasks to run right now
            GVector<Runnable> temp = new GVector<Runnable>(this.dueTimes.size());
            Enumeration<Runnable> taskEnumerator = this.dueTimes.keys();
            while (taskEnumerator.hasMoreElements()) {
                Runnable pending = taskEnumerator.nextElement();
                long dueTime = this.dueTimes.get(pending);
                long timeRemaining = 0;
                long now = Concurrent.getTime();
                if (dueTime > now) {
                    // The remaining delay comes from the absolute due time. A task posted at 1000
                    // with delay 500 and resumed at 1200 is reposted with 300.
                    timeRemaining = dueTime - now;
                    this._handler.postDelayed(pending, timeRemaining);
                } else {
                    // Overdue tasks are only collected here and run after the loop. Running one
                    // calls finishTask, which removes it from dueTimes while that table is being
                    // enumerated.
                    temp.addElement(pending);
                }
            }

            // Run any tasks already due
            int len = temp.size();
            // Overdue tasks run synchronously inside setActive, not through the handler.
            for (int i = 0; i < len; i++) {
                (temp.elementAt(i)).run();
            }
        } else {
            // Cancel all pending tasks on the handler
            Enumeration<Runnable> taskEnumerator = this.dueTimes.keys();
            while (taskEnumerator.hasMoreElements()) {
                Runnable pending = taskEnumerator.nextElement();
                this._handler.cancel(pending);
            }
        }
    }

    @Override
    public void postDelayed(Runnable task, long delay) {
        PendingTask wrapper = new PendingTask(Helpers.<DelayedTaskQueue>wrapThis(this), task);
        this.dueTimes.put(wrapper, Concurrent.getTime() + delay);
        if (this.active) {
            this._handler.postDelayed(wrapper, delay);
        }
    }

    @Override
    public void cancel(Runnable task) {
        GVector<Runnable> matches = new GVector<Runnable>(this.dueTimes.size());
        Enumeration<Runnable> taskEnumerator = this.dueTimes.keys();
        while (taskEnumerator.hasMoreElements()) {
            Runnable pending = taskEnumerator.nextElement();
            if (task.equals(((PendingTask) pending).task)) {
                matches.addElement(pending);
            }
        }
        int len = matches.size();
        for (int i = 0; i < len; i++) {
            Runnable wrapped = matches.elementAt(i);
            this.dueTimes.remove(wrapped);
            this._handler.cancel(wrapped);
        }
    }

    ///////////////
    // INTERNALS //
    ///////////////

    private static class PendingTask implements Runnable {
        private DelayedTaskQueue owner;
        private Runnable task;

        public PendingTask(DelayedTaskQueue owner, Runnable task) {
            this.owner = owner;
            this.task = task;
        }

        @Override
        public void run() {
            this.owner.finishTask(Helpers.<PendingTask>wrapThis(this), this.task);
        }
    }

    protected void finishTask(Runnable pending, Runnable task) {
        // A wrapper already cancelled or cleared by stop() is ignored, so a late handler callback
        // never runs its task.
        if (!this.dueTimes.containsKey(pending)) {
            return;
        }
        // The entry is removed before task.run(), so a task that reposts itself keeps its new
        // entry.
        this.dueTimes.remove(pending);
        task.run();
    }
}
