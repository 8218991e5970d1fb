/*
 * Declares the engine's side of a ticket. It covers attachment to an instance and a parent, state
 * and expiry, raw fields set from the server, property rows keyed by partner id and name, invites,
 * the ETA and route, and merging another copy. It is persistable, and the raw getters return
 * stored values.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAppProfile;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GMap;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;

/**
 * The engine's side of a ticket: attachment, state, raw fields, invites and merging.
 */
public interface GTicketPrivate extends GTicket, GPersistable
{
    /**
     * getEtaRaw returns the stored ETA, which is set together with its timestamp through setEta.
     */
    long getEtaRaw();
    long getEtaTs();
    GInvite findInviteByCode(String code);
    GInvite findInviteByAddress(String address);
    GInvite findInviteByType(int type);
    /**
     * Checked before addInviteCore, which adds without that check.
     */
    boolean canAddInvite(GInvite invite);

    /**
     * The parent is what this ticket reports order and invite changes to.
     */
    void setBriroto(GBrirotoPrivate briroto, GTicketParent parent);
    GBrirotoPrivate getBriroto();
    GTicketParent getParent();
    void setActive(boolean active);
    /**
     * Returns whether the state changed.
     */
    boolean setState(int state);
    /**
     * Moves the state forward for the current time and returns whether it changed.
     */
    boolean updateState(long now);
    void setOwner(GAppProfile owner);
    /**
     * fullRecalc asks for dependent values to be recomputed fully rather than updated.
     */
    void setExpireTime(long expireTime, boolean fullRecalc);
    void setTravelMode(GTravelMode travelMode);

    /**
     * Stores a value under a partner id and name at a time, the same {t,pid,n,v} fields
     * GTicketProtocol.prepareProperty builds.
     */
    void setProperty(long time, long partnerId, String name, GPrimitive value);
    void setPropertyData(GDataRow row);
    void clearProperty(long partnerId, String name);
    /**
     * Returns one partner's rows, keyed by property name.
     */
    GMap<String, GDataRow> getPartnerData(long partnerId);
    /**
     * Replaces the whole table: partner id, then name, then row.
     */
    void setProperties(GHashtable<Long, GHashtable<String, GDataRow>> properties);
    GHashtable<Long, GHashtable<String, GDataRow>> getProperties();

    void addInviteCore(GInvite invite);
    /**
     * updateOrder says whether the parent's orderChanged follows the removal.
     */
    void removeInvite(GInvite invite, boolean updateOrder);
    void removeAllInvites();
    /**
     * Returns whether the watching state changed.
     */
    boolean updateWatchingState();
    void setXoaRegion(GRegion region);
    GRegion getXoaRegion();

    void setCompleted();
    /**
     * Returns the stored completed flag.
     */
    boolean isCompletedRaw();
    /**
     * The masks choose which of the ETA and route values apply, so one call can update either or
     * both.
     */
    void updateEta(int etaMask, long etaTime, long eta, int routeMask, GTrack route);
    /**
     * doInvite and doFields choose separately whether the invites and the plain fields are merged.
     */
    void merge(GTicketPrivate other, GBrirotoPrivate briroto, boolean doInvite, boolean doFields);

    void setMine(boolean mine);
    void setId(String id);
    void setCode(String code);
    void setReference(String reference);
    void setStandalone(boolean standalone);
    /**
     * Standalone tickets are tracked apart from a user's tickets; GUserManagerPrivate keeps a
     * separate standalone user list.
     */
    boolean isStandalone();
    void setName(String name);
    void setSource(String source);
    String getSource();
    String generateUri();
    void setNext(long next);
    long getNext();
    long getDurationRaw();
    void setStartTime(long startTime);
    void setDuration(long duration);
    void setMessage(String message);
    void setDestination(GPlace destination);
    /**
     * Sets the ETA together with the time it was computed.
     */
    void setEta(long etaTs, long eta);
    void setEtaTs(long etaTs);
    void setRoute(GTrack route);
    /**
     * Tells the ticket that its visibility changed.
     */
    void visibilityChanged();
}
