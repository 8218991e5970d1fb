/*
 * Declares how the engine drives the history manager. It covers the lifecycle, state updates at a
 * given time, syncing with the server in fresh and refresh rounds, and sending, removing and
 * completing the tickets it holds. It also extends GTicketParent, so it is told when the order or
 * the invites of the tickets it holds change.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.hal.GHashtable;

/**
 * The engine's side of the history manager: lifecycle, syncing with the server, sending and
 * completing own tickets.
 */
public interface GHistoryManagerPrivate extends GHistoryManager, GTicketParent
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);
    boolean isActive(GTicket ticket, long time);
    void updateState(long time);
    void syncFresh();
    void syncRefresh();
    /**
     * from_refresh tells the manager which kind of sync request this response answers.
     */
    void syncedWithServer(InternalStructs.SyncResponse response, boolean from_refresh);
    boolean sendTicket(GTicket base);
    /**
     * Property data is keyed first by partner id and then by property name, the same shape that
     * GTicketPrivate.setProperties takes.
     */
    void sendTicketPhase2(GTicketPrivate ticket, long duration, GHashtable<Long, GHashtable<String, GDataRow>> property_data);
    void removeTicket(GTicketPrivate ticket);
    void completeTicket(GTicketPrivate gtp);
    boolean isCancellationTimerEnabled();
    int getCancellationTimeout();
}
