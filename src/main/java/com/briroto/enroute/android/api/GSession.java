package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Describes one session: its ordered task list with an active index and active task, the linked
 * operation and its id, state, completion reason and timing.
 */
public interface GSession extends GCommon {
long getId();

GArray<GTask> getTasks();

long getOrgId();

String getDescription();

long getCreatedTime();

long getAgentId();

int getActiveTaskIndex();

GTask getActiveTask();

GOperation getOperation();

long getOperationId();

int getState();

int getCompletionReason();

long getStartTime();
}
