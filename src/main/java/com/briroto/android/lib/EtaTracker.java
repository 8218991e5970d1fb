/*
 * One tracker serves one destination, which getDestination returns. Tickets are added and removed
 * one at a time, and hasTickets reports whether any remain.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;

/**
 * Keeps the ETA of a set of tickets that share one destination up to date.
 */
interface EtaTracker
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setPaused(boolean paused);
    GLatLng getDestination();
    void addTicket(GTicketPrivate ticket);
    void removeTicket(GTicketPrivate ticket);
    boolean hasTickets();
    void refreshEta();
}
