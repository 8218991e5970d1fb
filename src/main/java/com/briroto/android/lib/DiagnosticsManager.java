package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Collects diagnostic rows per owned ticket id in cache and persists them to the diag_v2 storage
 * unit after each change. Uploads cover up to 32 ids per round, and pending holds the batch in
 * flight.
 */
class DiagnosticsManager implements GEventListener, GDiagnosticsManager, EndpointListener
{
    public DiagnosticsManager()
    {
        //  Create storage unit for diagnostics.
        store = new FileStorageUnit();
    }

    //
    //  GManager Implementation
    //

    //  Implementation for a 'start' method given parent Briroto object.
    @Override
    public void start(GBriroto briroto)
    {
        //  Cache briroto object and attach several listeners.
        _briroto = (GBrirotoPrivate)briroto;

        //  Set up storage.
        store.start(_briroto.getContextHolder(), _briroto.getPrefix(), null, Helpers.staticString("diag_v2"));

        //  Listen for platform events and ticket events.
        _briroto.addListener(Helpers.wrapThis(this));
        // Network manager events also arrive in eventsOccurred. stop() removes both listeners.
        _briroto.getNetworkManager().addListener(Helpers.wrapThis(this));

        //  Load what's been saved up. This may wipe out existing content if there is a problem.
        cache = load();
    }

    //  Implementation for a 'stop' method.
    @Override
    public void stop()
    {
        //  Removed attached listeners.
        _briroto.getNetworkManager().removeListener(Helpers.wrapThis(this));
        _briroto.removeListener(Helpers.wrapThis(this));

        //  Free up events.
        cache = null;

        //  Release the storage.
        store.stop();

        //  Reset instance variables.
        _briroto = null;
    }

    //  Update diagnostic information for all active tickets.
    @Override
    public void logEvent(String eventName)
    {
        // Null or empty names are dropped here, and again in the main overload.
        if(Helpers.isEmpty(eventName))
        {
            return;
        }

        //  Use the added empty dictionary.
        GPrimitive dictionary = new Primitive(2);
        // The dictionary overloads need a map-type primitive (type 2), or the event is ignored.
        logEvent(null, eventName, dictionary);
    }

    //  Update diagnostic information for all active tickets.
    @Override
    public void logEvent(String eventName, String key, String value)
    {
        // Both key and value must be non-empty. The event name is checked later.
        if(Helpers.isEmpty(key)  ||  Helpers.isEmpty(value))
        {
            return;
        }

        //  Use the added and filled dictionary.
        GPrimitive dictionary = new Primitive(2);
        dictionary.put(key, value);
        logEvent(null, eventName, dictionary);
    }

    //  Update diagnostic information for all active tickets.
    @Override
    public void logEvent(String eventName, GPrimitive dictionary)
    {
        logEvent(null, eventName, dictionary);
    }

    //  Update diagnostic information for a single ticket.
    @Override
    public void logEvent(GTicket ticket, String eventName, String key, String value)
    {
        if(Helpers.isEmpty(key)  ||  Helpers.isEmpty(value))
        {
            return;
        }

        //  Use the added and filled dictionary.
        GPrimitive dictionary = new Primitive(2);
        dictionary.put(key, value);
        logEvent(ticket, eventName, dictionary);
    }

    //  Update diagnostic information for a single ticket.
    @Override
    public void logEvent(GTicket ticket, String eventName, GPrimitive dictionary)
    {
        //  Bail if there is no event or an invalid dictionary data.
        if(Helpers.isEmpty(eventName)  ||  null == dictionary  ||  2 != dictionary.type())
        {
            return;
        }

        //  Bail if diagnostics collection is disabled or already destroyed.
        if(null == _briroto  ||  !_briroto.getConfig().isDiagnosticDataEnabled())
        {
            return;
        }

        //  Add the event name.
        dictionary.put(Helpers.staticString("e"), eventName);

        //  Add to specific tickets if desired.
        if(null != ticket)
        {
            // The caller's dictionary is modified: "e" is added above. The same object is then
            // stored for every ticket it goes to.
            appendToTicket(ticket, dictionary);
        }
        else
        {
            //  This is a general diagnostic event. Add to all active tickets.
            GArray<GTicket> tickets = _briroto.getHistoryManager().getTickets();
            int size = tickets.length();
            for(int i=0; i<size; ++i)
            {
                //  For this ticket, check if we should add.
                GTicket tick = tickets.at(i);
                // Stops at the first inactive ticket, so active tickets listed after it get no
                // row.
                if(tick.isActive())
                {
                     appendToTicket(tick, dictionary);
                }
                else
                {
                    //  If it's inactive, break out as there are no more.
                    break;
                }
            }
        }
    }

    /**
     * Drops the event unless history is synced, the id is non-empty and isMine() is true. Every
     * stored row rewrites the whole snapshot to storage.
     */
    private void appendToTicket(GTicket ticket, GPrimitive dictionary)
    {
        //  Only send diagnostics if the history manager is synced.
        if(!_briroto.getHistoryManager().isSynced())
        {
            return;
        }

        //  Bail out if no ticket id.
        String ticketId = ticket.getId();
        if(Helpers.isEmpty(ticketId))
        {
            return;
        }

        //  Only send API V2 diagnostics on ticket we own.
        if(!ticket.isMine())
        {
            return;
        }

        //  Get or create a list for the given ticket.
        GPrimitive pl = cache.get(ticketId);
        if(null == pl)
        {
            // New array for this ticket id. Rows are appended in arrival order.
            pl = new Primitive(1);
            cache.put(ticketId, pl);
        }

        //  Cap the timestamp at the ticket's expiration time.
        long ts = Math.min(_briroto.getTime(), ticket.getExpireTime());

        //  Store the data as a compact version of v2 diagnostics (wrapped in the array stored in the dictionary).
        //  Use a partner id of 42.
        GPrimitive row = new Primitive(2);
        // The time never exceeds expiry. For example, now 5000 with expiry 4000 gives t = 4000.
        row.put(Helpers.staticString("t"), ts);
        row.put(Helpers.staticString("pid"), 42L);
        row.put(Helpers.staticString("n"), Helpers.staticString("diag"));
        row.put(Helpers.staticString("v"), dictionary);

        //  Add to existing array.
        pl.put(row);

        //  Update the storage unit.
        save();
    }

    private void sendPending()
    {
        //  Don't send diagnostics if we're not supposed to.
        GServerPost serverPost = _briroto.getServerPost();
        // Sends only when all of these hold: auth state is 3, history is synced, network and
        // battery are fine, and no upload is in flight.
        if(3 != serverPost.getAuthState()
                || !_briroto.getHistoryManager().isSynced()
                || _briroto.getNetworkManager().isNetworkError()
                || !_briroto.getBatteryManager().isBatteryOk()
                || pending != null)
        {
            return;
        }

        //  If there's nothing to send, bail.
        if(0 == cache.size())
        {
            return;
        }

        //  Build the pending payload (which needs to be saved off separately) and a list of endpoints.
        //  Move anything over the max to the new cache.
        pending = new Primitive(2);
        // Only the first 32 ids in key order are considered. For example, with 40 ids the last 8
        // stay in the new cache for a later send.
        GVector<GApiEndpoint> pendingRequests = new GVector<GApiEndpoint>(cache.size());
        long now = _briroto.getTime();
        long lifetime = _briroto.getConfig().getInviteLifetime();
        GPrimitive newCache = new Primitive(2);
        int index = 0;
        Enumeration<String> tickets = cache.getKeys();
        while(tickets.hasMoreElements())
        {
            // Get the ticket id.
            String ticketId = tickets.nextElement();
            if(index >= 32)
            {
                //  To many ids, move from old to new cache.
                GPrimitive events = cache.get(ticketId);
                newCache.put(ticketId, events);
            }
            else
            {
                //  Get the matching ticket.
                GTicket mt = _briroto.getHistoryManager().findTicketByTicketId(ticketId);
                // Among the first 32, some ids go neither to pending nor to the new cache, so
                // their rows are discarded. These are ids whose ticket is unknown, not ours, or
                // past expiry plus invite lifetime.
                if(null != mt  &&  mt.isMine()  &&  now <= (mt.getExpireTime() + lifetime))
                {
                    //  Get pending events and put in pandingEvents.
                    GPrimitive pendingEvents = cache.get(ticketId);

                    //  Save the count.
                    int eventsSize = pendingEvents.size();
                    // Keeps the first 32 rows, editing the cached array in place. For example, 50
                    // rows lose indexes 49 down to 32, 18 rows in all.
                    boolean truncate = eventsSize > 32;

                    //  Remove events above the max threshold.
                    while(eventsSize > 32)
                    {
                        pendingEvents.remove(--eventsSize);
                    }

                    //  Log truncation after limiting the size.
                    if(truncate)
                    {
                        logEvent(mt, Helpers.staticString("diagnostics"), Helpers.staticString("state"), Helpers.staticString("truncated"));
                    }

                    //  Create an endpoint and add to the array.
                    TicketAppendDataEndpoint app = new AppendDiagnosticsEndpoint(_briroto, ticketId, pendingEvents);
                    pendingRequests.addElement(app);

                    //  Add to what we're sending.
                    pending.put(ticketId, pendingEvents);
                }
            }
            ++index;
        }

        //  Update the cache so that it contains oversized data for the next time.
        cache = newCache;

        // pending stays set until the chain reports back. With no requests it is cleared so a
        // later trigger can try again.
        if(pendingRequests.size() > 0)
        {
            //  Create an endpoint chain and add to the job queue.
            EndpointChain chain = new EndpointChain(_briroto, Helpers.wrapThis(this), pendingRequests);
            DiagnosticsUploadTask task = new DiagnosticsUploadTask(_briroto, chain);
            _briroto.getJobQueue().addJob(task);
        }
        else
        {
            //  Nothing to send, clear pending.
            pending = null;
        }
    }

    private GPrimitive load()
    {
        //  Load data from the storage unit. In the event of some error, it will be null.
        GPrimitive events = null;
        boolean storageFailed = true;
        try
        {
            //  Load the events if possible.
            events = store.load();
            storageFailed = false;
        }
        catch(Exception ex)
        {
            //  Treated as a storage failure below.
        }

        //  If we loaded some serialized events, make sure they aren't above an arbitrary limit too big.
        if(events != null)
        {
            // Some stored data is discarded: the file is deleted and an empty map is used. This
            // happens when rows across all ids total more than 1024 (e.g. three ids with 400 rows
            // each). A load exception has the same effect.
            int maxSetting = 1024;
            long combinedSize = 0;
            Enumeration<String> ids = events.getKeys();
            while(ids.hasMoreElements())
            {
                //  Get count for each ticket.
                int size =  events.get(ids.nextElement()).size();
                combinedSize += size;

                //  As soon as we reach a point where we'll wipe them out, bail.
                if(combinedSize > maxSetting)
                {
                    storageFailed = true;
                    break;
                }
            }
        }

        //  IF the storage failed, create a new storage and delete the previously stored events.
        if(storageFailed  ||  null == events)
        {
            deleteStoredEvents();
            events = new Primitive(2);
        }

        //  Dump the stored data for debug reasons.
        logDump(events);

        //  Return the dictionary object.
        return events;
    }

    private void deleteStoredEvents()
    {
        //  Something went wrong recovering stored events, so they need to be deleted.
        Debug.log(4, Helpers.staticString("Excessive diagnostic events in cache. Deleting stored events."));
        // Deletes the file named from the same prefix and "diag_v2" that the storage unit was
        // started with.
        HalFactory.openDirectory(_briroto.getContextHolder().getContext(), null, true)
                .deleteFile(FileStorageUnit.buildFileName(_briroto.getPrefix(), Helpers.staticString("diag_v2")));
    }

    //  Returns the full snapshot that will be stored in the storage unit.
    //  The snapshot is a combination of the pending events and the events in
    //  the cache.
    private GPrimitive buildSnapshot()
    {
        //  This method constructs a snapshot of the diagnostic events that is
        //  preserved across app runs. If no events are pending, this snapshot
        //  is equal to the current cache.

        //  If no events are pending, return the cache.
        if(null == pending)
        {
            // Returned as-is. It is null after stop(), which save() treats as nothing to store.
            return cache;
        }

        //  Otherwise, build a new stored dictionary by cloning pending events.
        GPrimitive snapshot = new Primitive(2);
        // The snapshot holds the in-flight rows plus those cached since. A failed upload can then
        // reload both from storage.
        Enumeration<String> tids = pending.getKeys();
        while(tids.hasMoreElements())
        {
            String key = tids.nextElement();
            GPrimitive val = pending.get(key);
            snapshot.put(key, val.clone());
        }

        //  Parse the cache and add ids that are missing and append to existing ids.
        Enumeration<String> cacheIds = cache.getKeys();
        while(cacheIds.hasMoreElements())
        {
            //  Get the key and the pending event log.
            String key = cacheIds.nextElement();
            GPrimitive eventLog = snapshot.get(key);

            //  Get the cached event.
            GPrimitive cacheEvent = cache.get(key);
            // Ids only in the cache are added as the cached array itself.
            if(null == eventLog)
            {
                //  Add the key and cached event to the snapshot.
                snapshot.put(key, cacheEvent);
                continue;
            }

            //  Append each event in the cache to the existing events.
            int eventLength = cacheEvent.size();
            for (int i = 0; i < eventLength; ++i)
            {
                GPrimitive event = cacheEvent.get(i);
                eventLog.put(event);
            }
        }

        //  Return the snapshot.
        return snapshot;
    }

    private void save()
    {
        //  Build a snapshot.
        GPrimitive snapshot = buildSnapshot();
        if(null == snapshot)
        {
            return;
        }

        //  Dump the stored data for debug reasons.
        logDump(snapshot);

        //  Save off the snapshot.
        store.save(snapshot);
    }

    //  Dump the cache.
    private void logDump(GPrimitive snapshot)
    {
        //  Log the dump if the logging level allows.
        int level = Debug.getLevel();
        // Serializing the whole map happens only at log level 2 or lower.
        if(level <= 2)
        {
            String dump = JsonSerializer.toString(snapshot);
            Debug.log(2, dump);
        }
    }

    //
    //  EndpointListener Implementation
    //

    //  Upload succeeded.
    @Override
    public void endpointSucceeded(EndpointChain chain)
    {
        // Sent rows leave the snapshot, since the save below stores only the cache.
        pending = null;

        //  Future pending logs not sent during this upload will be added later.
        save();
    }

    //  Upload failed.
    @Override
    public void endpointFailed(EndpointChain chain)
    {
        //  Put the sessions back in the cache along with anything else stored while they were sending.
        cache = load();

        //  Reset pending.
        pending = null;
    }

    //  Upload stopped.
    @Override
    public void endpointAborted(String reason)
    {
        //  Put the sessions back in the cache along with anything else stored while they were sending.
        cache = load();

        //  Reset pending.
        pending = null;
    }

    //
    //  Jobs
    //

    private static class DiagnosticsUploadTask extends ConfirmationJob
    {
        public DiagnosticsUploadTask(GBrirotoPrivate briroto, EndpointChain chain)
        {
            //  Call base.
            super(briroto, chain);
        }

        //  Override to give up after repeated failures.
        @Override
        public void onComplete()
        {
            //  Call base.
            super.onComplete();

            //  If we failed, abort if we have more than one attempt to send.
            if(!isSucceeded() && _failures > 1)
            {
                // Once _failures exceeds 1, the failed job aborts and the chain is disabled, so a
                // second failure ends retries.
                abort();
                _chain.setEnabled(false);
            }
        }
    }

    //
    //  GEventListener Implementation
    //

    //  Inform the listener that an event occurred.  The origin and
    //  data parameters are event dependent.
    @Override
    public void eventsOccurred(GBriroto origin, int type, int events, Object data)
    {
        //  Platform events.
        if(1 == type)
        {
            // Bits are tested in order, and only the first one set is handled in a call.
            if(0 != (events & 0x4))
            {
                //  Try to send if we can.
                sendPending();
            }
            else if(0 != (events & 0x20))
            {
                logEvent(Helpers.staticString("platform"), Helpers.staticString("state"), Helpers.staticString("started"));

                origin.getHistoryManager().simulateAddedEvents(Helpers.wrapThis(this));
            }
            else if(0 != (events & 0x8000))
            {
                // data is the ticket; this manager then gets its ticket events below.
                GTicket ticket = (GTicket)data;
                ticket.addListener(Helpers.wrapThis(this));
            }
            else if(0 != (events & 0x10000))
            {
                GTicket ticket = (GTicket)data;
                ticket.removeListener(Helpers.wrapThis(this));
            }
        }
        //  Ticket events.
        else if(4 == type)
        {
            // Either bit 0x1 or 0x2 logs the battery state. Only 0x2 also logs an expired event.
            if(0 != (events & 0x3))
            {
                //  Get the modified ticket.
                GTicket ticket = (GTicket)data;

                //  Report the battery state for this ticket.
                GBatteryManagerPrivate batteryManager = (GBatteryManagerPrivate)_briroto.getBatteryManager();
                batteryManager.logBatteryEvent(ticket);

                if(0 != (events & 0x2))
                {
                    logEvent(ticket, Helpers.staticString("ticket"), Helpers.staticString("state"), Helpers.staticString("expired"));
                }
            }
        }
        //  History events.
        else if(5 == type)
        {
            // Either bit calls sendPending, which does nothing while an upload is pending.
            if(0 != (events & (0x2 | 0x40)))
            {
                //  Try to send if we can.
                sendPending();
            }
        }
    }

    private GBrirotoPrivate _briroto;
    private FileStorageUnit store;
    private GPrimitive cache;
    private GPrimitive pending;
}
