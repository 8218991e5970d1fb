/*
 * Links an SDK arrival to a task with two lookups through the task manager: from the ticket to its
 * operation, then from the operation's task id to the task. If either lookup comes back null, the
 * call ends quietly.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GXoAListener;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

/**
 * With phase support on, moves a task to the arrived phase when the SDK sees the agent arrive at
 * the destination of the task's operation ticket.
 */
class XoAListener implements GXoAListener {
    public XoAListener(GEnRouteManagerPrivate enRouteManager) {
        _enRouteManager = enRouteManager;
    }

    @Override
    public void ticketArrived(GTicket ticket) {
        GTaskManagerPrivate taskManager = _enRouteManager.getTaskManagerPrivate();
        GOperation operation = taskManager.findOperationByTicket(ticket);
        if (operation == null) {
            return;
        }
        GTask task = taskManager.findTaskById(operation.getTaskId());
        if (task != null) {
            // The arrived phase is set through the task manager with true as the last argument;
            // this listener keeps no state besides the manager, so each arrival is handled on its
            // own.
            taskManager.setTaskPhaseExtended(task, EnRouteConstants.PHASE_PROPERTY_ARRIVED(), true);
        }
    }

    private GEnRouteManagerPrivate _enRouteManager;
}
