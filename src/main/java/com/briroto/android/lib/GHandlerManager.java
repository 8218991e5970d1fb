/*
 * postDelayed schedules a task after a delay and cancel removes it; setActive switches the hold on
 * or off.
 */
package com.briroto.android.lib;

/**
 * Delayed tasks of the instance, held back while inactive.
 */
interface GHandlerManager
{
    void stop();
    void setActive(boolean active);
    void postDelayed(Runnable task, long delay);
    void cancel(Runnable task);
}
