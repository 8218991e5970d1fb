/*
 * Extends the public GSessionManager with hooks for this package. It declares a lookup of a task's
 * parent session, callbacks for session start, completion, active-task change and active-task
 * phase change, and a start/stop lifecycle.
 */
package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GSessionManager;
import com.briroto.enroute.android.api.GTask;

public interface GSessionManagerPrivate extends GSessionManager {
    GSession findTaskParentSession(GTask task);
    void sessionActiveTaskChanged(GSession session, GTask task);
    void sessionActiveTaskPhaseChanged(GSession session, GTask task);
    void sessionCompleted(GSession session);
    void sessionStarted(GSession session);
    boolean start();
    void stop();
}
