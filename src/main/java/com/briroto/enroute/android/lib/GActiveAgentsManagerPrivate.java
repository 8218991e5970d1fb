/*
 * Adds lifecycle control to the public active agents manager: start for an organization with a
 * boolean result, stop, and a check of whether it has started.
 */
package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GActiveAgentsManager;
import com.briroto.enroute.android.api.GOrganization;

public interface GActiveAgentsManagerPrivate extends GActiveAgentsManager {
    boolean start(GOrganization org);
    void stop();
    boolean isStarted();
}
