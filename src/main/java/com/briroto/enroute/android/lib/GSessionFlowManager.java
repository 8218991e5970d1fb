/*
 * Declares a component that reports the active task and its index. It is started against a
 * GEnRouteManager and ended with stop.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GTask;

public interface GSessionFlowManager extends GCommon {
    GTask getActiveTask();
    int getActiveTaskIndex();
    boolean start(GEnRouteManager enRouteManager);
    void stop();
}
