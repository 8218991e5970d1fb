package com.briroto.enroute.android.api;

import com.briroto.android.api.GCardMessages;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.toolbox.listener.GSource;

/**
 * Lists all tasks, pending tasks and active operations, and looks up a task by id or an operation
 * by ticket. It starts tasks, sets their phase, completes operations, adds or updates metadata
 * items and refreshes the lists.
 */
public interface GTaskManager extends GSource
{
GArray<GTask> getTasks();
GArray<GTask> getPendingTasks();
GCardMessages getCardMessagesForTask(GTask task);

GArray<GOperation> getActiveOperations();

GOperation findOperationByTicket(GTicket ticket);

GTask findTaskById(long taskId);

boolean startTask(GTask task);
/**
 * This overload also takes a session index, while the shorter startTask takes only the task.
 */
boolean startTask(GTask task, int sessionIndex);

boolean setTaskPhase(GTask task, String phase);
boolean completeOperation(GOperation operation);

void addOrUpdateMetadataItem(GTask activeTask, String dispatchKey, GPrimitive dispatchValue);

void refresh();
}
