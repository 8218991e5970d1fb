/*
 * Extends the tickets of current tasks before they expire, driven by a repeating timer and by one
 * kind of briroto event. start stores the manager, creates a handler and posts a
 * TicketExtensionTimer, whose run calls extensionTimerFired to scan and then repost itself.
 * eventsOccurred runs the same scan, and both paths share the _lastExtensionTime throttle. start
 * must come before either path, since both read the manager and handler it sets.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.LibFactory;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

class TicketExtender implements GEventListener
{
    private GEnRouteManagerPrivate _enRouteManager;
    private GHandler _handler;
    private Runnable _timer;
    /**
     * Zero means the first scan passes the throttle once briroto time exceeds TICKET_EXTEND_CHECK.
     */
    private long _lastExtensionTime = 0;
    private boolean _started = false;

    public TicketExtender() {
    }

    public void start(GEnRouteManagerPrivate manager) {
        _enRouteManager = manager;
        _handler = LibFactory.createHandler();
        _timer   = new TicketExtensionTimer(Helpers.wrapThis(this));
        // post runs the first scan without delay; later scans come from the repost in
        // extensionTimerFired.
        _handler.post(_timer);
        _started = true;
    }

    public void stop() {
        // The flag makes a second stop, or a stop before any start, do nothing.
        if (_started) {
            _started = false;
            _handler.cancel(_timer);
            _handler = null;
            _timer = null;
            _enRouteManager = null;
        }
    }

    public void extensionTimerFired() {
        extendTicketsIfNeeded();
        // 300000 ms is five minutes; reposting after each scan keeps the loop going until stop
        // cancels the timer.
        _handler.postDelayed(_timer, 300000);
    }

    private void extendTicketsIfNeeded() {
        GBriroto briroto = _enRouteManager.getBriroto();
        if (null == briroto) {
            return;
        }

        long curTime = briroto.getTime();
        // Both the timer and events call this, so a scan runs only when more than
        // TICKET_EXTEND_CHECK has passed since the last stamped scan; otherwise the call returns
        // without touching any ticket.
        if ((curTime - _lastExtensionTime) > EnRouteConstants.TICKET_EXTEND_CHECK) {
            for (GTask task : _enRouteManager.getTaskManager().getTasks()) {
                GOperation operation = task.getOperation();
                if (null == operation) {
                    continue;
                }

                GTicket ticket = operation.getTicket();
                if (null == ticket) {
                    continue;
                }

                // If we are within 1 hour of the ticket expire, then we extend.
                if (ticket.getExpireTime() - curTime < EnRouteConstants.TICKET_EXTEND_CUTOFF) {
                    // extend ticket
                    ticket.extend(EnRouteConstants.TICKET_EXTEND_LENGTH);
                }
            }
            // Stamped only after a scan. A null briroto leaves the old stamp.
            _lastExtensionTime = curTime;
        }
    }

    // GEventListener
    public void eventsOccurred(final GBriroto briroto, final int type, final int events, final Object data) {
        // check category
        switch (type) {
            case 1:
                // Only type 1 with bit 0x100 set triggers a check: events 0x101 does, 0x001 does
                // not.
                if (0x100 == (events & 0x100)) {
                    extendTicketsIfNeeded();
                }
                break;
        }
    }

    public static class TicketExtensionTimer implements Runnable{
        private TicketExtender _ticketExtender;

        public TicketExtensionTimer(TicketExtender ticketExtender) {
            _ticketExtender = ticketExtender;
        }

        public void run() {
            _ticketExtender.extensionTimerFired();
        }
    }
}
