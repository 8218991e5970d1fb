/*
 * Declares the server calls for tickets and invites, and the builders of the property rows those
 * calls send. Ticket changes such as the message, destination, ETA, route and travel mode each
 * pair with a prepare method that turns the value into one row. Calls go through the instance
 * passed to start.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Sends the changes of tickets and invites to the server, and builds the property rows
 * ({t,pid,n,v}) that tickets/append_data takes.
 */
interface GTicketProtocol extends GCommon
{
    void start(GBrirotoPrivate briroto);
    void stop();

    /**
     * Refreshes the invites of every ticket.
     */
    void refreshInvites();
    /**
     * persistent asks that the refresh be kept going.
     */
    void refreshTicket(GTicketPrivate ticket, boolean persistent);

    void addInvite(GTicketPrivate ticket, GInvitePrivate invite);
    void deleteInvite(GTicketPrivate ticket, GInvitePrivate invite);
    void updateInvite(GInvitePrivate invite);

    /**
     * Visibility is passed as a raw primitive.
     */
    void setVisibility(GTicketPrivate ticket, GPrimitive visibility);
    void expireTicket(GTicketPrivate ticket);
    void updateTicket(GTicketPrivate ticket);
    /**
     * Changes the message and the destination in one request.
     */
    void updateTicket(GTicketPrivate ticket, String message, GPlace destination);
    /**
     * Each flag chooses separately whether the message or the destination is cleared.
     */
    void clearTicket(GTicket ticket, boolean clearMessage, boolean clearDestination);
    /**
     * Sends one property row, built as prepareProperty would build it, to be appended to the
     * ticket's data.
     */
    void appendData(GTicketPrivate ticket, long partnerId, String name, GPrimitive value);
    /**
     * Makes this device the owner of the ticket.
     */
    void ownTicket(GTicketPrivate ticket);
    /**
     * Hands the ticket over; HandoffProvider sends its provider key as the new owner.
     */
    void handoffTicket(GTicketPrivate ticket);
    void deleteTicket(GTicketPrivate ticket);
    void updateTravelMode(GTicketPrivate ticket, GTravelMode travelMode);
    /**
     * Takes the same mask arguments as GTicketPrivate.updateEta.
     */
    void updateTicketEta(GTicket ticket, int etaMask, long etaTime, long eta, int routeMask, GTrack route);
    /**
     * Appends the completed state to the ticket's data.
     */
    void appendCompleted(GTicketPrivate ticket);

    /**
     * Builds the row with keys t, pid, n and v from time, partner id, name and value.
     */
    GPrimitive prepareProperty(long time, long partnerId, String name, GPrimitive value);
    /**
     * The remaining prepare methods build rows for one kind of ticket field each; they take no
     * partner id.
     */
    GPrimitive prepareMessageProperty(long time, String message);
    GPrimitive preparePlaceProperty(long time, GPlace place);
    GPrimitive prepareEtaProperty(long time, long etaTime, long eta);
    GPrimitive prepareRouteProperty(long time, GTrack route);
    GPrimitive prepareTravelModeProperty(long time, GTravelMode travelMode);
}
