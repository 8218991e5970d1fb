/*
 * Extends the public GTaskManager with operations for this package. It declares start/stop with an
 * isStarted query, task loading and replacement from a GArray, a phase setter with an arrival
 * flag, callbacks for ticket-phase and operation-ticket changes, and methods that spread task and
 * card-message events.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;
import com.briroto.enroute.android.api.GTaskManager;

public interface GTaskManagerPrivate extends GTaskManager {
    boolean isStarted();
    void loadTasks();
    void operationTicketChanged(GOperation operation, GTicket ticket);
    void replaceTasks(GArray<GTask> tasks);
    boolean setTaskPhaseExtended(GTask task, String updatedPhase, boolean arrival);
    void spreadTaskCardMessageStatusEvent(String messageId, String taskId);
    void spreadTaskCardMessagesChanged(GTask task);
    public void spreadTasksChanged();
    boolean start();
    void stop();
    void ticketPhaseChanged(GTicket ticket, String phaseId);
}
