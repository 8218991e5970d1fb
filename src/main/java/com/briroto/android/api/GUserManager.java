/*
 * Registry of GUser objects with the self user, the self track and lookups by user id or invite
 * code. Sorting and persistence are toggled by flags, and tracking can be started and stopped for
 * a single user or for all users. Tracking calls return ints and getTracking enumerates the
 * tracked users, while viewTicket turns a GUserTicket into its GTicket.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

import java.util.Enumeration;

/**
 * The users known to the SDK, self first, and which of them are tracked.
 */
public interface GUserManager extends GCommon
{
    GArray<GUser> getUsers();
    GUser getSelf();
    GTrack getSelfTrack();
    void enableSorting(boolean enable);
    boolean anyActive();
    GArray<GUser> getStandaloneUsers();
    void enablePersistence(boolean enable);
    void setUserTrackingMode(int mode);
    int getUserTrackingMode();
    GTicket viewTicket(GUserTicket userTicket);
    void startTrackingAll();
    void stopTrackingAll(boolean clear);
    int startTracking(GUser user);
    int stopTracking(GUser user);
    int getNumTrackers(GUser user);
    Enumeration<GUser> getTracking();
    boolean anyActiveTracked();
    GUser findOrCreateUserByUserId(String uid);
    GUser findUserByUserId(String uid);
    GTicket findTicketByInviteCode(String code);
}
