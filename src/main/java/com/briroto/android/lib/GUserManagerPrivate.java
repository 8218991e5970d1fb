/*
 * Declares the engine's side of the user manager. It is started from saved state and saved back,
 * keeps the self user, resolves and caches users, tracks standalone users, and maps invite codes
 * to tickets through an index.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

/**
 * The engine's side of the user manager: lifecycle, persistence, viewing tickets and the user and
 * invite indexes.
 */
public interface GUserManagerPrivate extends GUserManager
{
    GUser findUserByInviteCode(String code);
    /**
     * saved is the state that save writes; it is restored at start.
     */
    void start(GBrirotoPrivate briroto, GPrimitive saved);
    void stop();
    boolean isStarted();
    void setActive(boolean active);
    void save();
    /**
     * Opens the ticket behind a user ticket.
     */
    GTicket viewTicket(GUserTicket userTicket);
    /**
     * With saveChange set, the new id is saved as well.
     */
    void setSelfUserId(String uid, boolean saveChange);
    /**
     * record stores the location, and important marks a fix that must not be dropped.
     */
    void setSelfLocation(GLocation loc, boolean record, boolean important);
    /**
     * Returns the known user that this user resolves to, so callers go on with the returned
     * object.
     */
    GUserPrivate resolveUser(GUserPrivate user);
    /**
     * With update set, the cached user is refreshed on extraction.
     */
    GUserPrivate extractFromCache(String id, boolean update);
    void addUser(GUserPrivate user);
    void removeUser(GUserPrivate user);
    void addStandaloneUser(GUserPrivate user);
    void removeStandaloneUser(GUserPrivate user);
    void refreshUser(GUserPrivate user);
    /**
     * Changes one named field of the user.
     */
    void modifyUser(GUserPrivate user, String name, String value);
    void orderChanged();
    /**
     * Registers the ticket's invites so that findUserByInviteCode can find the user.
     */
    void addTicketToInviteIndex(GUser givenUser, GTicket givenTicket);
    void removeTicketFromInviteIndex(GTicket givenTicket);
}
