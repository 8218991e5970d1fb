/*
 * Gives the agent manager the same organization-bound start, stop and started check as the active
 * agents manager.
 */
package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GAgentManager;
import com.briroto.enroute.android.api.GOrganization;

public interface GAgentManagerPrivate extends GAgentManager {
    boolean start(GOrganization org);
    void stop();
    boolean isStarted();
}
