/*
 * Declares the engine's side of a user. It covers identity, attachment to an instance, a nickname
 * whose sync state is tracked, the user's tickets, a reference count, and merging. As a
 * GTicketParent it is told of changes to its tickets.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GUser;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPersistable;

/**
 * The engine's side of a user: identity, attachment, its tickets and merging.
 */
public interface GUserPrivate extends GUser, GTicketParent, GPersistable
{
    void setSelf(boolean self);
    void setId(String id);
    void setBriroto(GBrirotoPrivate briroto);
    GBrirotoPrivate getBriroto();
    /**
     * Sets the nickname and leaves the synced flag to setNicknameSynced.
     */
    void setNicknameCore(String nickname);
    void setNicknameSynced(boolean synced);
    boolean isNicknameSynced();
    boolean isAvatarSynced();
    void addTicket(GTicketPrivate ticket);
    void removeTicket(GTicketPrivate ticket);
    void setLocation(GLocation location);
    /**
     * addReference and removeReference count holders; each add should be matched by a remove.
     */
    void addReference();
    void removeReference();
    /**
     * Merges the other user's fields and tickets into this one.
     */
    void merge(GUserPrivate other, GBrirotoPrivate briroto);
}
