/*
 * Gives the library write access to a session: it can merge in another copy or set the state,
 * tasks and completion reason. It also holds a session flow manager that the getter hands back.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;

public interface GSessionPrivate extends GSession {
    void merge(GSession session);
    void setState(int state);
    void setTasks(GVector<GTask> tasks);
    void setCompletionReason(int completionReason);
    void setSessionFlowManager(GSessionFlowManager sessionFlowManager);
    GSessionFlowManager getSessionFlowManager();
}
