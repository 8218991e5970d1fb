/*
 * Makes a static pass over every session the en-route manager knows. It looks up each operation's
 * ticket id in the history manager and writes the ticket found onto the operation.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GSession;

/**
 * Attaches to each session's operation the ticket that the operation names. Until the history is
 * synced there are no tickets to find; the ticket listener calls again once they arrive.
 */
class SessionTickets {
    public static void sync(GEnRouteManagerPrivate enRouteManager) {
        GHistoryManager historyManager = enRouteManager.getBriroto().getHistoryManager();
        if (!historyManager.isSynced()) {
            return;
        }
        for (GSession session : enRouteManager.getSessionManager().getSessions()) {
            GOperation operation = session.getOperation();
            // A session without an operation has nothing to attach and is skipped.
            if (operation == null) {
                continue;
            }
            GTicket ticket = historyManager.findTicketByTicketId(operation.getTicketId());
            // The comparison is by reference, so the setter runs only when the found object
            // differs from the one attached; a repeated sync with no change makes no calls.
            if (ticket != operation.getTicket()) {
                ((GOperationPrivate)operation).setTicket(ticket);
            }
        }
    }
}
