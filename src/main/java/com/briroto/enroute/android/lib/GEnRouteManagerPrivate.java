/*
 * Extends the public GEnRouteManager with operations for this package. It exposes the handler, the
 * process id, the request manager and the private task manager, along with methods named for
 * login, logout, sync, location fix, self-agent and notification events, and for refresh, token
 * and initial-sync triggers.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.GUserMessage;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GEnRouteManager;

public interface GEnRouteManagerPrivate extends GEnRouteManager {
    GHandler getHandler();
    String getProcessId();
    GRequestManager getRequestManager();
    GTaskManagerPrivate getTaskManagerPrivate();
    void brirotoRefreshDelayed();
    void handleUserMessage(final GUserMessage message);
    void loginFailed(String error);
    void loginSucceeded();
    void logoutSucceeded(int cause);
    void platformLocationFix();
    void platformWasSynced();
    void postNotification(GPrimitive ticket);
    void refreshBriroto();
    void requestUpdatedToken();
    void selfAgentUpdated(GAgent agent);
    void triggerXoAUpdate();
    void updateSelfAgent();
    void beginInitialSync();
}
