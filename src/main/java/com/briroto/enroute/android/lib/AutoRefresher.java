/*
 * Calls refresh() on the EnRoute manager repeatedly, from a handler-posted runnable that
 * reschedules itself after each run. enable() refreshes at once and starts the cycle, and
 * disable() cancels the pending runnable. The runnable reposts only from timerFired, so cancelling
 * it ends the loop.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.LibFactory;

class AutoRefresher implements GCommon
{
    /**
     * Forwards each handler run to timerFired; one instance is both posted and cancelled.
     */
    public static class PeriodicRefreshTimer implements Runnable
    {
        public PeriodicRefreshTimer(AutoRefresher parent)
        {
            _autoRefresher = parent;
        }

        @Override
        public void run()
        {
            _autoRefresher.timerFired();
        }

        private AutoRefresher _autoRefresher;
    }

    public AutoRefresher(GEnRouteManagerPrivate enRouteManager, long refreshPeriod)
    {
        _enRouteManager = enRouteManager;
        _handler = LibFactory.createHandler();
        _timer = new PeriodicRefreshTimer(Helpers.wrapThis(this));
        _period = refreshPeriod;
        _enabled = false;
    }

    public void enable()
    {
        // Re-enabling cancels the pending run first, so a second enable does not start a second
        // chain.
        if (_enabled)
        {
            disable();
        }

        // Do initial refresh
        refresh();

        // Set up auto refresh
        _handler.post(_timer);
        _enabled = true;
    }

    public void disable()
    {
        // Halt all future refreshes
        _handler.cancel(_timer);
        _enabled = false;
    }

    public void timerFired()
    {
        // Refresh all managers
        refresh();

        // Set up timer for the future
        _handler.postDelayed(_timer, _period);
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private void refresh()
    {
        _enRouteManager.refresh();
    }

    // ---------------------------------------------------------------------
    // Internal members
    // ---------------------------------------------------------------------

    private GEnRouteManagerPrivate _enRouteManager;
    private GHandler _handler;
    private Runnable _timer;
    private long _period;
    private boolean _enabled;
}
