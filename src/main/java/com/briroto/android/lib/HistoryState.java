/*
 * Persists the user's own ticket history in one FileStorageUnit entry, "history_v2", which holds
 * "lst" and "tickets". start must run first, because it binds the store and the instance; it also
 * loads any saved tickets into the queue. Later saves come from setActive(false),
 * initialSyncCompleted or direct saveTickets calls. Each save rewrites the whole entry from the
 * live list or, while that list is empty, from the queue.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * The history kept on disk between runs: the own tickets that have an id, and the time of the last
 * initial sync. Tickets read back at start wait in queuedTickets until the first sync adds them.
 */
class HistoryState
{
    public GVector<GTicketPrivate> queuedTickets = new GVector<GTicketPrivate>();
    /**
     * Latest expire time among the queued tickets, 0 once they are added.
     */
    public long queuedExpireTime = 0;
    public long lastSyncTime = 0;

    private GBrirotoPrivate _briroto;
    private FileStorageUnit _store = new FileStorageUnit();

    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        _store.start(briroto, null, Helpers.staticString("history_v2"));

        GPrimitive loaded = _store.load();
        if (null == loaded)
        {
            // With no stored state, the queue stays empty and lastSyncTime stays 0.
            return;
        }
        lastSyncTime = loaded.getLong(Helpers.staticString("lst"));
        GPrimitive tickets = loaded.get(Helpers.staticString("tickets"));
        if (null != tickets)
        {
            for (int i = 0, count = tickets.size(); i < count; ++i)
            {
                GTicketPrivate ticket = new TicketImpl(false);
                ticket.decode(tickets.get(i));
                queuedTickets.addElement(ticket);
                // Keeps the maximum: tickets expiring at 100 and 250 leave 250.
                queuedExpireTime = Math.max(queuedExpireTime, ticket.getExpireTime());
            }
        }
    }

    /**
     * Going inactive saves the list, as the process may end while in the background.
     */
    public void setActive(boolean active, GVector<GTicket> tickets)
    {
        if (!active)
        {
            saveTickets(tickets);
        }
    }

    /**
     * Before the first sync the list is still empty, so the queued tickets are saved instead.
     */
    public void saveTickets(GVector<GTicket> tickets)
    {
        GPrimitive ticketsPrim = new Primitive(1);
        int count = tickets.size();
        // The queue is used only when the live list is empty; with three live tickets and two
        // queued, only the three are written.
        if (0 == count)
        {
            for (int i = 0; i < queuedTickets.size(); ++i)
            {
                addTicket(ticketsPrim, queuedTickets.elementAt(i));
            }
        }
        for (int i = 0; i < count; ++i)
        {
            addTicket(ticketsPrim, (GTicketPrivate)tickets.elementAt(i));
        }

        GPrimitive state = new Primitive(2);
        state.put(Helpers.staticString("lst"), lastSyncTime);
        state.put(Helpers.staticString("tickets"), ticketsPrim);
        _store.save(state);
    }

    public void initialSyncCompleted(GVector<GTicket> tickets)
    {
        queuedTickets.removeAllElements();
        queuedExpireTime = 0;
        // The time comes from the instance's corrected clock and is written at once, so the next
        // run sees the new sync time and the synced tickets.
        lastSyncTime = _briroto.getCorrectedTime().getTime();
        saveTickets(tickets);
    }

    public static void deleteStoredState(GDirectory directory, String prefix)
    {
        // Removes the file that FileStorageUnit.buildFileName names from prefix and "history_v2";
        // no instance needs to be started.
        directory.deleteFile(FileStorageUnit.buildFileName(prefix, Helpers.staticString("history_v2")));
    }

    /**
     * Siblings and tickets the server has not created yet are left out.
     */
    private static void addTicket(GPrimitive ticketsPrim, GTicketPrivate ticket)
    {
        if (!ticket.isMine() || Helpers.isEmpty(ticket.getId()))
        {
            return;
        }
        GPrimitive ticketPrim = new Primitive(2);
        ticket.encode(ticketPrim, 0);
        ticketsPrim.put(ticketPrim);
    }
}
