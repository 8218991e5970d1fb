package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.toolbox.listener.GSource;

/**
 * Lists sessions, finds one by id, reports whether any are active or started, refreshes the list,
 * and replaces a session's tasks from a vector.
 */
public interface GSessionManager extends GSource {
boolean anyActiveSessions();

GArray<GSession> getSessions();

GSession findSessionById(long sessionId);

void refresh();

void updateSessionTasks(GSession session, GVector<Object> tasks);

boolean isStarted();
}
