/*
 * Engine-side group manager: start and stop bind it, add and remove change its groups, and
 * per-group calls view a group, create an invite for it, fetch its events or leave it. isTracking
 * asks about one group; checkServerSyncComplete checks whether syncing with the server has
 * finished.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGroup;
import com.briroto.android.api.GGroupManager;

/**
 * The engine's side of the group manager: attachment and the group requests.
 */
interface GGroupManagerPrivate extends GGroupManager
{
    boolean isTracking(GGroup group);
    void start(GBrirotoPrivate briroto);
    void stop();
    void addGroup(GGroupPrivate group);
    void removeGroup(GGroupPrivate group);
    void viewGroup(GGroupPrivate group);
    void createInvite(GGroupPrivate group, GInvitePrivate invite);
    void groupEvents(GGroupPrivate group);
    void leaveGroup(GGroupPrivate group);
    void checkServerSyncComplete();
}
