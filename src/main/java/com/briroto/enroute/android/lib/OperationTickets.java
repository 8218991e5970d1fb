/*
 * Links each task's operation to its matching ticket from the history manager. sync runs the pass
 * at once if history is already synced. Otherwise it registers a listener that waits for the
 * history-synced bit, removes itself and then runs the same pass. The pass skips tasks with no
 * operation or whose ticket already matches, and reports each change to the task manager.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

/**
 * @hidden
 */
@SuppressWarnings("JavadocReference")
class OperationTickets implements GEventListener
{
    /*
     * Public interface.
     */

    public OperationTickets(GEnRouteManagerPrivate enRouteManager, boolean postEvent)
    {
        _enRouteManager = enRouteManager;
        _cleanup = postEvent;
    }

    public static void sync(GEnRouteManagerPrivate enRouteManager, boolean postEvent)
    {
        GBriroto briroto = enRouteManager.getBriroto();
        GHistoryManager historyManager = briroto.getHistoryManager();
        boolean synced = historyManager.isSynced();
        if (synced)
        {
            syncNow(enRouteManager, postEvent);
        }
        else
        {
            // The listener keeps the manager and flag until history sync arrives.
            briroto.addListener(new OperationTickets(enRouteManager, postEvent));
        }
    }

    private static void syncNow(GEnRouteManagerPrivate enRouteManager, boolean postEvent)
    {
        GHistoryManager historyManager = enRouteManager.getBriroto().getHistoryManager();
        GArray<GTask> tasks = enRouteManager.getTaskManager().getTasks();
        for (GTask task : tasks)
        {
            GOperation operation = task.getOperation();
            if (operation == null) continue;

            // If the operation is already set up, then move on.
            GTicket newTicket = historyManager.findTicketByTicketId(operation.getTicketId());
            GTicket oldTicket = operation.getTicket();
            // Compares by identity, so getting back the same ticket object, or null on both sides,
            // leaves the operation as is and sends no notification.
            if (oldTicket == newTicket) continue;

            // Update ticket.
            ((GOperationPrivate)operation).setTicket(newTicket);
            ((GTaskManagerPrivate)enRouteManager.getTaskManager()).operationTicketChanged(operation, newTicket);
        }
    }

    /*
     * GEventListener interface.
     */

    @Override
    public void eventsOccurred(GBriroto briroto, int event, int detail, Object extra)
    {
        // Reacts only to event 1 with bit 0x20 set in detail. For example, a detail of 0x21
        // triggers the pass, while 0x01 does not.
        if (1 == event)
        {
            if ((detail & GE_STATE_HISTORY_SYNCED) != 0)
            {
                // The listener is removed before the pass runs, so later events with the same bit
                // do not repeat it.
                briroto.removeListener(this);
                syncNow(_enRouteManager, _cleanup);
            }
        }
    }

    /**
     * Bit in the event detail mask that marks history as synced.
     */
    private final static int GE_STATE_HISTORY_SYNCED  = 0x20;

    private boolean _cleanup;
    private GEnRouteManagerPrivate _enRouteManager;
}
