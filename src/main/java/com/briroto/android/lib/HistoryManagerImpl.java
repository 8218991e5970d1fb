/*
 * Keeps the client's list of tickets and keeps it in step with the server. Tickets arrive three
 * ways: sent locally through sendTicket and then sendTicketPhase2, queued in historyState before
 * the first sync, or delivered by a sync response to syncedWithServer. Every added ticket is
 * indexed by id and by each invite code, attached to the XoA manager and the delete-after-complete
 * watcher, and announced to listeners. Once synced, orderChanged keeps the vector sorted with
 * active tickets first, and the first ticket's expire time is persisted as the latest expire time.
 * Calls are valid only between start, which wires the collaborators, and stop, which tears them
 * down.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.api.GXoAListener;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.GSharedPreferences;
import com.briroto.android.hal.GUserProfile;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Comparator;
import java.util.Enumeration;

class HistoryManagerImpl implements
        GHistoryManagerPrivate
{
    /**
     * Holds the queued tickets, the last sync time and the queued expire time used before and
     * across syncs; stop replaces it with a fresh instance.
     */
    private HistoryState historyState = new HistoryState();
    private boolean synced = false;
    /**
     * Once synced, this is kept in TicketOrder order, and anyActive, simulateAddedEvents and
     * updateLatestExpireTime rely on that order.
     */
    private GVector<GTicket> tickets = new GVector<>();
    private GHashtable<String, GTicket> ticketsById = new GHashtable<>();
    /**
     * Maps each invite code to its ticket; a code seen twice maps to the ticket indexed last.
     */
    private GHashtable<String, GTicket> ticketsByInviteCode = new GHashtable<>();

    private long lastViewTime = 0;
    /**
     * Set to the last view time plus the config's post rate period; isSomeoneWatching compares the
     * current time against it.
     */
    private long watchingUntilTime = 0;
    /**
     * Mirrors the first ticket's expire time and is persisted on every change; syncRefresh uses it
     * to bound how far back a refresh reaches.
     */
    private long latestExpireTime = 0;
    /**
     * Ids whose completion was deferred while locations were still partly uploaded;
     * completePending drains it.
     */
    private GVector<String> pendingCompletionIds = new GVector<>();
    private DeleteAfterCompleteListener ticketWatcher;

    private GSharedPreferences preferences;
    private GConfigPrivate config;
    private GCorrectedTime correctedTime;
    private GServerPost serverPost;
    private GTicketProtocol ticketProtocol;
    private GBrirotoPrivate _briroto;

    private SiblingLocationSender siblingLocationSender;

    /**
     * When false, tickets added before the first sync raise no "Added" event, and
     * simulateAddedEvents can replay those events later to one listener.
     */
    private boolean preSyncEventsEnabled = true;
    private boolean cancellationTimerEnabled = false;
    private int cancellationTimeout = 60000;
    // 0 = expire by time, 1 = expire by state
    private int expirationMode = 0;

    private interface TicketComparator extends Comparator<GTicket> { }

    // Default ordering of tickets: active first, then by expiration time (latest -> earliest)
    private Comparator<GTicket> ticketComparator = new TicketOrder();
    /**
     * Orders tickets for the shared list: the state bits 0x12 mark a ticket as active, and active
     * tickets come before inactive ones.
     */
    private static class TicketOrder implements TicketComparator
    {
        public int compare(GTicket obj1, GTicket obj2) {
            return compareTickets( obj1, obj2 );
        }

        /**
         * Example: A is active and not mine, B is active and mine, so B sorts first (returns 1).
         * If both are inactive, an expire time of 200 sorts before one of 100 (returns -1), and
         * ownership and visibility are not consulted.
         */
        public int compareTickets(GTicket ticket1, GTicket ticket2) {
            // Order by "activity"
            int res1 = ticket1.getState() & 0x12;
            boolean active1 = (0 != res1);

            int res2 = ticket2.getState() & 0x12;
            boolean active2 = (0 != res2);

            if (active1 != active2) {
                return (active1 ? -1 : 1);
            }

            // If both tickets are active, order by "ownership"...
            if (active1) {
                // Mine first
                boolean mine1 = ticket1.isMine();
                boolean mine2 = ticket2.isMine();
                if (mine1 != mine2) {
                    return (mine1 ? -1 : 1);
                }

                // Visible first
                boolean vis1 = ticket1.isVisible();
                boolean vis2 = ticket2.isVisible();
                if (vis1 != vis2) {
                    return (vis1 ? -1 : 1);
                }
            }

            // Finally order by expire time (latest first)
            long exp1 = ticket1.getExpireTime();
            long exp2 = ticket2.getExpireTime();
            if (exp1 > exp2) {
                return -1;
            } else if (exp1 < exp2) {
                return 1;
            }

            return 0;
        }
    }
    /**
     * Guards against re-sorting while a sort is already pending; it only becomes true when synced.
     */
    private boolean sortPending = false;

    public HistoryManagerImpl()
    {
    }

    public boolean isSynced() {
        return synced;
    }

    /**
     * Returns the live vector itself, so callers see every later add, remove and re-sort.
     */
    public GArray<GTicket> getTickets() {
        return tickets;
    }

    public boolean anyActive() {
        return anyActive( false );
    }

    public boolean anyActive(boolean allow_others) {
        return anyActive( allow_others, true );
    }

    /**
     * Only the first ticket is examined, because the sorted order puts any active ticket there. If
     * it does not qualify, a queued expire time still in the future counts as activity.
     */
    public boolean anyActive(
        boolean allow_others,
        boolean require_visible)
    {
        long time = correctedTime.getTime();
        int num_tickets = tickets.size();

        if ((num_tickets > 0) && isActive( tickets.elementAt( 0 ), time )) {
            // If the most recent ticket is not ours and we don't care about
            // tickets that aren't ours, pretend there is no ticket currently active.
            GTicket active_ticket = tickets.elementAt( 0 );
            if (active_ticket.isMine() || allow_others) {
                if (!require_visible || active_ticket.isVisible()) {
                    return true;
                }
            }
        }

        // Covers tickets queued before sync that are not yet in the list.
        return (historyState.queuedExpireTime > time);
    }

    /**
     * Does nothing before start. The checks run in this order, so sharing with siblings suppresses
     * the invite refresh even when shouldSyncHistory would allow it.
     */
    public void refresh() {
        if (_briroto == null) {
            return;
        }

        Debug.log( 1, "[HistoryManager.refresh]" );

        if (_briroto.isSharingSiblings()) {
            // We have an active sibling ticket, so don't sync with the server.
            Debug.log( 1, "[HistoryManager.refresh] cancelled: Active ticket" );
            return;
        }

        if (!shouldSyncHistory()) {
            Debug.log( 1, "[HistoryManager.refresh] cancelled: No need to sync history" );
            return;
        }

        // Refresh invites for all tickets
        ticketProtocol.refreshInvites();
    }

    /**
     * Events go only to the given listener, not through _briroto, so other listeners never see
     * them twice.
     */
    public void simulateAddedEvents(GEventListener listener)
    {
        // If we are (already) synced and the caller was explicitly trying to suppress
        // the "Added" events, provide the "Added" events after the fact (to the caller
        // only!).

        // Skip if we are not synced yet (then events will be added automatically) or we
        // didn't want to prohibit the events in the first place.

        if (!synced || preSyncEventsEnabled || (_briroto == null)) {
            return;
        }

        // The scan relies on the sort order: active tickets lead the list, so the first inactive
        // one ends the run.
        int num_tickets = tickets.size();
        for (int i=0; i<num_tickets; ++i) {
            GTicket ticket = tickets.elementAt( i );
            if (0 == (ticket.getState() & 0x12)) {
                // Stop when we hit the first inactive
                break;
            }

            // Send the event back to the caller
            listener.eventsOccurred( _briroto, 1, 32768, ticket );
        }
    }

    /**
     * Types 1, 2, 3, 6, 7 and 9 are always sendable. Types 4, 5 and 10 defer to the linked
     * accounts manager, and type 11 defers to the applications manager. Any other type, a null
     * invite, or a call before start yields false.
     */
    public boolean canSend(GInvite invite) {
        if ((_briroto == null) || (invite == null)){
            return false;
        }

        boolean can_send = false;
        switch (invite.getType()) {
            case 1:     can_send = true;    break;
            case 2:     can_send = true;    break;
            case 3:     can_send = true;    break;
            case 6:     can_send = true;    break;
            case 7:     can_send = true;    break;
            case 9:     can_send = true;    break;
            // Sendable only when the platform reports either of these two operating system names.
            case 8:     can_send = Platform.getOsName().equals( "android" ) || Platform.getOsName().equals( "ios" ); break;
            case 4:     can_send = _briroto.getLinkedAccountsManager().canSend(invite); break;
            case 5:     can_send = _briroto.getLinkedAccountsManager().canSend(invite); break;
            case 10:    can_send = _briroto.getLinkedAccountsManager().canSend(invite); break;
            case 11:    can_send = _briroto.getApplicationsManager().canSend(invite); break;
            default:    can_send = false;   break;
        }

        return can_send;
    }

    public void enablePreSyncEvents(boolean enable) {
        preSyncEventsEnabled = enable;
    }

    public boolean arePreSyncEventsEnabled() {
        return preSyncEventsEnabled;
    }

    public void enableCancellationTimer(boolean enable) {
        cancellationTimerEnabled = enable;
    }

    public boolean isCancellationTimerEnabled() {
        return cancellationTimerEnabled;
    }

    public void setCancellationTimeout(int timeout_ms)
    {
        cancellationTimeout = timeout_ms;
    }

    public int getCancellationTimeout()
    {
        return cancellationTimeout;
    }

    /**
     * Values other than 0 and 1 are ignored, as are calls before start or after the first sync, so
     * the mode stays fixed once tickets exist.
     */
    public void setExpirationMode(int mode) {
        // Must be set prior to syncing with the server
        if (_briroto != null && !synced) {
            switch (mode) {
                case 0:
                case 1:
                    expirationMode = mode;
                    break;
            }
        }
    }

    public int getExpirationMode() {
        return expirationMode;
    }

    /**
     * xoaManager exists only between start and stop, so outside that window the listener is
     * dropped silently.
     */
    public void setXoAListener(GXoAListener listener)
    {
        if (xoaManager == null) {
            return;
        }
        xoaManager.setXoAListener(listener);
    }

    public void triggerXoAUpdate()
    {
        if (xoaManager == null) {
            return;
        }
        xoaManager.triggerXoAUpdate();
    }

    public long getLastViewTime() {
        return lastViewTime;
    }

    /**
     * Example: a last view at 10000 with a post rate period of 30000 reports watching until the
     * corrected time reaches 40000.
     */
    public boolean isSomeoneWatching() {
        return (correctedTime.getTime() < watchingUntilTime);
    }

    public GTicket findTicketByTicketId(String id)
    {
        if (Helpers.isEmpty(id)) {
            return null;
        }

        return getTicketById( id );
    }

    /**
     * The code is normalised first, so differently formatted forms of the same code find the same
     * ticket; an uncleanable code yields null.
     */
    public GTicket findTicketByInviteCode(String code)
    {
        String clean_code = TicketCode.cleanupInviteCode(code);
        if (clean_code == null) {
            return null;
        }

        return getTicketByInviteCode( clean_code );
    }

    /**
     * Must run before any other call that touches collaborators. The fields set here are used
     * unguarded by sync, send, add and remove.
     */
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        serverPost = _briroto.getServerPost();
        ticketProtocol = _briroto.getTicketProtocol();
        config = ((GConfigPrivate)_briroto.getConfig());
        correctedTime = _briroto.getCorrectedTime();
        preferences = HalFactory.openSharedPreferences(_briroto.getContextHolder().getContext(), _briroto.getPrefix());

        // Start history state
        historyState.start( briroto );

        // Start xoa manager (before creating any tickets!)
        startXoAManager();

        // Start ticket watcher
        ticketWatcher = new DeleteAfterCompleteListener();
        ticketWatcher.start( _briroto );

        // Start sibling sender
        siblingLocationSender = new SiblingLocationSender( briroto );
    }

    /**
     * Saves the tickets before removing them, so historyState records the full list. Removal
     * happens before _briroto is cleared, because removeTicket fires events through it.
     */
    public void stop()
    {
        // Remove tickets
        historyState.saveTickets( tickets );
        // removeTicket shrinks the vector, so taking element 0 until it is empty visits every
        // ticket once.
        while (tickets.size() > 0) {
            removeTicket( (GTicketPrivate)tickets.elementAt( 0 ) );
        }

        // Stop sibling sender
        siblingLocationSender.stop();
        siblingLocationSender = null;

        // Stop xoa manager
        stopXoAManager();

        // Stop ticket watcher
        ticketWatcher.stop();
        ticketWatcher = null;

        // Clear data
        setLatestExpireTime( 0 );
        // setLatestExpireTime above writes to preferences, so it must precede nulling preferences
        // further down.
        historyState = new HistoryState();
        synced = false;
        preferences = null;
        config = null;
        serverPost = null;
        ticketProtocol = null;
        _briroto = null;
    }

    /**
     * historyState is told first, with the ticket list, and then each ticket gets the same flag.
     */
    public void setActive(boolean active)
    {
        // Reset tickets
        historyState.setActive(active, tickets);
        Enumeration<GTicket> ticket_enum = tickets.elements();
        while (ticket_enum.hasMoreElements()) {
            ( (GTicketPrivate)ticket_enum.nextElement() ).setActive( active );
        }
    }

    /**
     * Mode 0 is strict: a ticket expiring at 5000 is inactive at time 5000. Mode 1 reads the state
     * bits 0x12, which are current only if updateState has run.
     */
    public boolean isActive(GTicket ticket, long time) {
        if (expirationMode == 0) {
            return ticket.getExpireTime() > time;
        }
        // State was already updated by updateState
        return 0 != (ticket.getState() & 0x12);
    }

    /**
     * Walks in sorted order and stops at the first ticket in state 64, so tickets after it keep
     * their previous state for this pass.
     */
    public void updateState(long time)
    {
        int num_tickets = tickets.size();
        for (int i=0; i<num_tickets; ++i) {
            GTicketPrivate ticket = (GTicketPrivate)tickets.elementAt( i );
            if (64 == ticket.getState()) return;

            ticket.updateState( time );

            if ((ticket.getExpireTime() < time) && (16 == ticket.getState())) {
                Debug.log( 4, "[HistoryManager.updateState] Invalid ticket state" );
            }
        }
    }

    /**
     * Only moves the time forward; an older or equal time is ignored. The server path in
     * syncedWithServer bypasses this check.
     */
    public void setLastViewTime(long time)
    {
        if (time > lastViewTime) {
            updateLastViewTime( time );
        }
    }

    private void updateLastViewTime(long time) {
        lastViewTime = time;
        watchingUntilTime = lastViewTime + config.getPostRatePeriod();
    }

    /**
     * Amounts to: forced refresh, or linked accounts with sibling tickets allowed, or a ticket
     * already sent.
     */
    private boolean shouldSyncHistory()
    {
        if (config.shouldForceRefresh()) {
            // Always sync history when explicitly specified
            return true;
        }

        if (config.areAccountsLinked()) {
            // Sync history if sibling tickets are allowed, or if a ticket has been sent
            if (_briroto.areSiblingTicketsAllowed()) {
                return true;
            }
            return config.hasTicketBeenSent();
        }

        // Otherwise only sync history when a ticket has been sent
        return config.hasTicketBeenSent();
    }

    /**
     * A no-op once synced. Without a reason to hit the server, the fallback still completes an
     * initial sync locally, so synced becomes true either way.
     */
    public void syncFresh()
    {
        if (isSynced()) {
            return;
        }
        if (shouldSyncHistory()) {
            requestHistorySync(true);
        } else {
            postSyncFallback();
        }
    }

    public void syncRefresh()
    {
        requestHistorySync(false);
    }

    /**
     * Fresh mode resumes from the last sync time, or from a lookback window on first sync. Refresh
     * mode reaches back to whichever is earlier: the current time minus a fixed offset, or the
     * latest expire time.
     */
    private void requestHistorySync(boolean fresh_tickets)
    {
        _briroto.getNotificationCenter().skipSync(2);

        long sync_time = 0;

        if (fresh_tickets) {
            long history_lookback = _briroto.getHistoryLookback();
            // Example: no previous sync, a lookback of 86400000 and a time of 100000000 give a
            // sync_time of 13600000; a lookback of -1 leaves it at 0.
            if (0 == historyState.lastSyncTime) {

                // No last history request; -1 means no lookback limit
                if (-1 != history_lookback) {
                    sync_time = correctedTime.getTime() - history_lookback;
                }
            } else {
                sync_time = historyState.lastSyncTime;
            }
        } else {
            // Example: a time of 20000000 minus 14400000 gives 5600000; with a latestExpireTime of
            // 3000000, the min picks 3000000.
            long arrangement = 14400000L;
            long current_time = correctedTime.getTime();
            long expire_time = current_time - arrangement;
            sync_time = Math.min( expire_time, latestExpireTime );
        }

        // A fresh sync always forces a refresh; a refresh sync forces one only when the config
        // asks.
        boolean force_refresh = _briroto.getConfigPrivate().shouldForceRefresh() || fresh_tickets;
        TicketsEndpoint endpoint = new TicketsEndpoint(_briroto, force_refresh, sync_time);
        serverPost.invokeEndpoint(endpoint, false, true);
    }

    /**
     * Handles both the first sync and later refreshes. On refresh, existing tickets are merged
     * with or pruned against response.extraParams, and leftover sibling tickets are added. On
     * first sync, queued tickets are added silently and response tickets are added or merged. Both
     * paths end by re-sorting through orderChanged, which sorts only once synced is true.
     */
    public void syncedWithServer(InternalStructs.SyncResponse response, boolean from_refresh)
    {
        boolean was_synced = synced;
        if (was_synced) {
            // Fix up existing tickets via the pre-loaded extra tickets hashtable
            int num_tickets = tickets.size();
            for (int i = 0; i < num_tickets; ++i) {
                GTicketPrivate ticket = (GTicketPrivate) tickets.elementAt(i);
                String id = ticket.getId();
                // Tickets with no id have not been created on the server yet and are left alone.
                // The break below relies on the sort placing older-expiring tickets later.
                if (!Helpers.isEmpty(id)) {
                    // Stop once we reach tickets older than the response covers
                    if (ticket.getExpireTime() < response.minEndTime) {
                        break;
                    }

                    // Get the associated extra ticket for this one
                    GTicketPrivate extra_ticket = response.extraParams.get(id);

                    if (extra_ticket != null) {
                        // Take over data from associated extra ticket
                        ticket.merge(extra_ticket, _briroto, from_refresh, from_refresh);

                        // Remove this one from the list
                        response.extraParams.remove(id);
                    } else if (ticket.getStartTime() < response.time) {
                        // A ticket started after the server made this reply is not in it, and stays.
                        // removeTicket shifts later elements down, so the index and the count are
                        // stepped back to avoid skipping the next ticket.
                        removeTicket(ticket);

                        // Since a ticket was just removed from the list, shift
                        // everything and decrement current pointer
                        --i;
                        --num_tickets;
                    }
                }
            }

            // Iterate through extra tickets, and add sibling ones to the list
            for (Enumeration<String> ticket_enum = response.extraParams.keys(); ticket_enum.hasMoreElements();) {
                // Entries left in extraParams after the merge loop are ones with no local match;
                // only sibling tickets among them are added.
                String ai_ticket_id = ticket_enum.nextElement();

                GTicketPrivate ticket = response.extraParams.get(ai_ticket_id);

                if (ticket.isSibling()) {
                    // The addTicket method will sort for us
                    addTicket( ticket );

                    // After the addition, refresh the sibling ticket
                    ticketProtocol.refreshTicket( ticket, false );
                }
            }

            // Runs only on the refresh path; the first-sync path has no equivalent call.
            _briroto.okToPost();
        } else {
            _briroto.getDirectionsManager();

            // Take all the queued tickets and add them in (tickets added
            // before the initial sync was ever sent).

            Enumeration<GTicketPrivate> queued = historyState.queuedTickets.elements();
            // These adds pass notify false, and synced is still false here, so they raise no event
            // and trigger no sort.
            while (queued.hasMoreElements()) {
                addTicketInternal( queued.nextElement(), false );
            }

            // Merge local ticket changes into session ticket list
            Enumeration<GTicketPrivate> ticket_enum = response.tickets.elements();
            while (ticket_enum.hasMoreElements()) {
                GTicketPrivate add_ticket = ticket_enum.nextElement();

                // Lookups work against tickets indexed so far, including the queued ones just
                // added, so a response ticket already queued locally is merged rather than
                // duplicated.
                GTicketPrivate local_ticket = (GTicketPrivate) getTicketById( add_ticket.getId() );

                if (local_ticket == null) {
                    // Add the new ticket
                    addTicket( add_ticket );
                } else {
                    local_ticket.merge( add_ticket, _briroto, false, false );
                }

                if (add_ticket.isActive()) {
                    add_ticket.updateWatchingState();
                }
            }

            // Set only after all tickets are in, so the orderChanged call below performs the first
            // real sort.
            synced = true;
        }

        // Update last view time from the server response
        if (response.lastViewTime > 0) {
            updateLastViewTime(response.lastViewTime);
        }

        // The first sync also publishes the order-changed event here.
        orderChanged();

        if (!was_synced) {
            if (InitialProfileApplier.shouldApply(_briroto) && InitialProfileApplier.canApply(_briroto)) {
                GUserProfile profile = HalFactory.createUserProfile(_briroto.getContextHolder().getContext());
                if (profile.fetch()) {
                    new InitialProfileApplier().apply(_briroto, profile.getName(), null, profile.getAvatar());
                }
            }

            // First time initialization is complete...
            historyState.initialSyncCompleted(tickets);

            // An empty history after the first sync clears the ticket-sent flag, so later
            // shouldSyncHistory calls skip the server unless other conditions hold.
            if (tickets.size() == 0) {
                config.setTicketSent(false);
            } else if (anyActive(false, true)) {
                ticketProtocol.refreshInvites();
            }

            _briroto.getServerPost().rememberEvents(32);
        }
    }

    /**
     * Runs on the handler rather than inline, so syncFresh returns before the empty-response sync
     * is applied.
     */
    private void postSyncFallback() {
        _briroto.getHandler().post(new SyncRunnable(_briroto));
    }

    /**
     * Accepts only an unsent ticket: non-null, with an empty id, and not already listed. The cast
     * requires that base is a GTicketPrivate. It returns true once the create task is queued,
     * without waiting for the server.
     */
    @SuppressWarnings("unchecked")
    public boolean sendTicket(GTicket base) {
        // No ticket object passed in?
        if (base == null) {
            return false;
        }

        // Ticket has already been sent?
        if (!Helpers.isEmpty(base.getId())) {
            return false;
        }

        // Don't send a ticket we've already sent
        if (tickets.contains(base)) {
            return false;
        }

        // Apply the brand to all invites
        String brand = _briroto.getBrand();
        if (!Helpers.isEmpty(brand)) {
            GArray<GInvite> invites = base.getInvites();
            int num_invites = invites.length();
            for (int i = 0; i < num_invites; ++i) {
                invites.at(i).applyBrand(brand);
            }
        }

        // Build a full ticket!
        GTicketPrivate ticket = (GTicketPrivate) base;

        // Default the new ticket to the current time
        long create_time = correctedTime.getTime();
        // Example: a create time of 1000000 and a raw duration of 3600000 give an expire time of
        // 4600000.
        ticket.setStartTime(create_time);
        long expire_time = create_time+ticket.getDurationRaw();
        ticket.setExpireTime(expire_time, true);
        // The ticket is added only after its times and state are set, so the sort in addTicket
        // places it by its real expire time.
        ticket.setState(2);

        // Add the ticket to our local collection...
        addTicket( ticket );

        // Start updating the location manager
        ((GLocationManagerPrivate)_briroto.getLocationManager()).startStopLocation(_briroto.isSharing());

        final TicketCreateTask create_ticket_task = new TicketCreateTask(_briroto, ticket);
        serverPost.invokeEndpoint(create_ticket_task, true);

        // The same task object is passed, so the timeout applies to this create request.
        if (cancellationTimerEnabled) {
            serverPost.cancelEndpoint(create_ticket_task, cancellationTimeout);
        }

        // Record assignment of ticket
        config.setTicketSent(true);

        return true;
    }

    /**
     * Second step after the server has created the ticket. It appends base and caller properties
     * as one request, then either hands ownership to a provider or starts location reporting. It
     * registers invites, re-indexes by id, and raises the event with codes 4 and 1 on the ticket.
     */
    @SuppressWarnings("unchecked")
    public void sendTicketPhase2(
        GTicketPrivate ticket,
        long duration,
        GHashtable<Long, GHashtable<String, GDataRow>> property_data)
    {
        // Update the duration if need be
        if (ticket.getDurationRaw() != duration) {
            ticket.modify(duration, null, null);
        }

        // Setup query for properties (array primitive)
        GPrimitive props_prim = new Primitive(1);

        // Add any base properties (e.g., message, place, eta, etc.)
        long timestamp = ticket.getStartTime();
        String message = ticket.getMessage();
        if (!Helpers.isEmpty(message)) {
            props_prim.put(ticketProtocol.prepareMessageProperty(timestamp, message));
        }
        GPlace place = ticket.getDestination();
        if (null != place) {
            props_prim.put(ticketProtocol.preparePlaceProperty(timestamp, place));
        }
        long eta = ticket.getEtaRaw();
        if (0 != eta) {
            props_prim.put(ticketProtocol.prepareEtaProperty(timestamp, ticket.getEtaTs(), eta));
        }
        GTrack route = ticket.getRoute();
        if (null != route) {
            props_prim.put(ticketProtocol.prepareRouteProperty(timestamp, route));
        }

        GTravelMode travelMode = ticket.getTravelMode();
        if (null != travelMode) {
            props_prim.put(ticketProtocol.prepareTravelModeProperty(timestamp, travelMode));
        }

        // Add any client supplied properties...
        Enumeration<Long> partner_ids = property_data.keys();
        while (partner_ids.hasMoreElements()) {
            Long partner_id = partner_ids.nextElement();
            GHashtable<String, GDataRow> properties = property_data.get(partner_id);
            Enumeration<String> props = properties.keys();
            while (props.hasMoreElements()) {
                String key = props.nextElement();
                GDataRow value = properties.get(key);

                ticket.setPropertyData(new DataRow(timestamp,value.getPartnerId(), value.getName(),
                        value.getValue()));

                // The visibility key under partner 0 goes through setVisibility instead of the
                // appended properties, though its data row is still stored on the ticket above.
                if ((partner_id == 0) && Helpers.safeEquals(key, Helpers.staticString("visibility"))) {
                    ticketProtocol.setVisibility(ticket, value.getValue());
                } else {
                    props_prim.put(ticketProtocol.prepareProperty(timestamp, partner_id, key, value.getValue()));
                }
            }
        }

        // Execute ticket append request
        if ((props_prim.size() > 0)) {

            serverPost.invokeEndpoint(new TicketAppendDataEndpoint(_briroto, ticket.getId(), props_prim), false);
        }

        // Both provider id and provider data must be non-null; otherwise the ticket follows the
        // location and invite path below.
        if ((null != ticket.getProviderId()) && (null != ticket.getProviderData())) {
            serverPost.invokeEndpoint(new TicketOwnershipTask(_briroto, ticket, ticket.getProviderId(), ticket.getProviderData()), true);
        } else {
            // Tickets of at most 60000 get one location sent through siblingLocationSender, which
            // also appends completion; longer ones restart the location provider.
            if (ticket.getDuration() <= 60000L) {
                siblingLocationSender.addTicket(ticket);
            } else {
                // Reset delay and ensure we're sending location
                ((GLocationManagerPrivate)_briroto.getLocationManager()).restartProvider();
            }
            // Pull down invites
            ticketProtocol.refreshInvites();
        }

        // The bound is re-read each pass, so invites must not change length during this loop.
        GArray<GInvite> invites = ticket.getInvites();
        for (int i=0; i<invites.length(); ++i) {
            GInvitePrivate invite = (GInvitePrivate)invites.at(i);
            ticketProtocol.addInvite(ticket, invite);
        }

        // Add to indexes!
        indexTicketId( ticket );

        // Indexing by id again here makes the ticket reachable by findTicketByTicketId under the
        // id it holds now; sendTicket admitted it only with an empty id.
        ticket.eventsOccurred(_briroto, 4, 1, ticket);
    }

    public void addTicket(GTicketPrivate ticket)
    {
        addTicketInternal(ticket, true);
    }

    /**
     * Requires start to have run, since xoaManager and ticketWatcher are used unguarded. The order
     * is list, indexes, back-reference, watchers, then sort, so watchers and listeners see a fully
     * indexed ticket.
     */
    private void addTicketInternal(GTicketPrivate ticket, boolean notify)
    {
        tickets.addElement( ticket );
        indexTicketId( ticket );
        indexInvites( ticket );

        // Links the ticket back to this manager; removeTicket clears this with nulls.
        ticket.setBriroto(_briroto, Helpers.wrapThis(this));

        // Start up watchers that need to see new tickets immediately
        xoaManager.addTicket( ticket );
        ticketWatcher.attach( ticket );

        orderChanged();

        // Before the first sync, an event is raised only if preSyncEventsEnabled; queued tickets
        // pass notify false and never raise one here.
        if (notify && (synced || preSyncEventsEnabled)) {
            _briroto.eventsOccurred(_briroto, 1, 32768, ticket);
        }
    }


    /**
     * Reverses addTicketInternal in roughly the opposite order and always raises the event with
     * code 65536, even before sync.
     */
    public void removeTicket(GTicketPrivate ticket)
    {
        // Removed from objects that need to watch all tickets
        xoaManager.removeTicket( ticket );
        ticketWatcher.detach( ticket );

        ticket.setBriroto(null, null);
        tickets.removeElement( ticket );

        unindexTicketId( ticket );
        unindexInvites( ticket );

        _briroto.eventsOccurred(_briroto, 1, 65536, ticket);
    }

    /**
     * While locations are partly uploaded, the id is deferred for completePending. Otherwise a
     * ticket with an empty track is neither completed nor deferred, and the caller must retry
     * later.
     */
    public void completeTicket(GTicketPrivate gtp)
    {

        if (serverPost.areLocationsPartiallyUploaded()) {
            pendingCompletionIds.addElement(gtp.getId());
            Debug.log( 1, "[HistoryManager.completeTicket] Still uploading locations..." );
        }
        else {
            // Do not let user complete ticket if he hasn't sent any location to server yet
            if (0 == gtp.getTrack().length()) {
                Debug.log( 1, "[HistoryManager.completeTicket] Waiting for location before completing ticket" );
                return;
            }

            ticketProtocol.appendCompleted(gtp);
            Debug.log( 1, "[HistoryManager.completeTicket] \"completed\" event was queued up" );
        }
    }

    /**
     * Re-resolves each id, because a deferred ticket may have been removed or completed in the
     * meantime; both cases are skipped. The list is cleared even for skipped ids.
     */
    public void completePending()
    {
        GTicketPrivate gtp;
        int num = pendingCompletionIds.size();
        for (int i = 0; i<num; i++)
        {
            gtp = (GTicketPrivate)getTicketById(pendingCompletionIds.elementAt(i));
            if (gtp != null && !gtp.isCompleted()) {
                ticketProtocol.appendCompleted(gtp);
            }
        }
        pendingCompletionIds.removeAllElements();
    }


    /**
     * A null id is not indexed; an empty string id would be indexed under that empty key.
     */
    private void indexTicketId(GTicketPrivate ticket) {
        String id = ticket.getId();
        if (id != null) {
            ticketsById.put( id, ticket );
        }
    }

    private void unindexTicketId(GTicketPrivate ticket) {
        String id = ticket.getId();
        if (id != null) {
            ticketsById.remove( id );
        }
    }

    private GTicket getTicketById(String id) {
        return ticketsById.get( id );
    }

    private void indexInvites(GTicketPrivate ticket) {
        GArray<GInvite> invites = ticket.getInvites();
        int num_invites = invites.length();
        for (int i=0; i<num_invites; ++i) {
            GInvite invite = invites.at( i );
            indexInvite( ticket, invite );
        }
    }

    /**
     * Overwrites any existing entry for the same code, so the last ticket indexed owns the code.
     */
    private void indexInvite(GTicket ticket, GInvite invite) {
        String invite_code = invite.getCode();
        if (invite_code != null) {
            ticketsByInviteCode.put( invite_code, ticket );
        }
    }

    private void unindexInvites(GTicketPrivate ticket) {
        GArray<GInvite> invites = ticket.getInvites();
        int num_invites = invites.length();
        for (int i=0; i<num_invites; ++i) {
            GInvite invite = invites.at( i );
            unindexInvite( invite );
        }
    }

    /**
     * Removes the code regardless of which ticket currently owns it in the map.
     */
    private void unindexInvite(GInvite invite) {
        String invite_code = invite.getCode();
        if (invite_code != null) {
            ticketsByInviteCode.remove( invite_code );
        }
    }

    private GTicket getTicketByInviteCode(String code) {
        return ticketsByInviteCode.get( code );
    }

    /**
     * Before sync, sortPending stays false and nothing is sorted or announced. Once synced, the
     * list is sorted immediately and the event with code 262144 is raised with a null object.
     */
    public void orderChanged()
    {
        // If not already pending
        if (sortPending) {
            return;
        }

        // If synced, sort now, otherwise sort on sync
        sortPending = synced;
        // The _briroto check keeps calls after stop from sorting or sending events.
        if (sortPending && (_briroto != null)) {
            // Sort tickets
            sortTicketsIfPending();

            // and order changed
            _briroto.eventsOccurred( _briroto, 1, 262144, null );
        }
    }

    /**
     * Keeps the invite-code index current for invites created after the ticket was added.
     */
    public void inviteCreated(GTicket ticket, GInvite invite) {
        indexInvite( ticket, invite );
    }

    public void inviteRemoved(GTicket ticket, GInvite invite) {
        unindexInvite( invite );
    }

    /**
     * Clears the flag before sorting, so an orderChanged triggered during the sort does not
     * re-enter.
     */
    private void sortTicketsIfPending() {
        // If not pending, do nothing
        if (!sortPending) {
            return;
        }

        // Clear pending state and sort
        sortPending = false;
        tickets.sort( ticketComparator );

        updateLatestExpireTime();
    }

    public void clearLatestExpireTime() {
        setLatestExpireTime( 0 );
    }

    /**
     * Relies on the list having just been sorted, so element 0 carries the expire time that leads
     * the order; an empty list stores 0.
     */
    private void updateLatestExpireTime() {
        setLatestExpireTime( (tickets.size() > 0) ? tickets.elementAt( 0 ).getExpireTime() : 0 );
    }

    /**
     * Requires preferences to be open, so it may run only between start and stop.
     */
    private void setLatestExpireTime(long time) {
        latestExpireTime = time;
        preferences.putLong(Helpers.staticString("latest_expire_time_v2"), latestExpireTime);
    }

    /**
     * Registering as a config listener here is undone in stopXoAManager; the two must stay paired.
     */
    private void startXoAManager() {
        xoaManager = new XoAManager();
        xoaManager.start( _briroto );
        ((GConfigPrivate)_briroto.getConfig()).addListener(xoaManager);
    }

    /**
     * Exists only between start and stop; addTicketInternal and removeTicket use it without a null
     * check.
     */
    private XoAManager xoaManager;

    /**
     * Unregisters before stopping, so no config change reaches a stopped manager.
     */
    private void stopXoAManager() {
        ((GConfigPrivate)_briroto.getConfig()).removeListener(xoaManager);
        xoaManager.stop();
        xoaManager = null;
    }

    /**
     * Sends one location per short ticket. Tickets queue until an event with type 1 and the 0x100
     * bit arrives. Then a copy of the user's current location, stamped with each ticket's start
     * time, is uploaded and the ticket is marked completed, and the sender stops.
     */
    private static class SiblingLocationSender implements GEventListener {
        private GBrirotoPrivate _briroto;
        private GVector<GTicketPrivate> pendingTickets;

        public SiblingLocationSender(GBrirotoPrivate briroto) {
            _briroto = briroto;
            pendingTickets = new GVector<GTicketPrivate>();
        }

        /**
         * Acts only when tickets are pending, which is exactly when the listener was registered
         * and location started, so registrations and stops stay paired.
         */
        public void stop() {
            if ((_briroto != null) &&
                (pendingTickets != null) && (pendingTickets.size() > 0)) {
                _briroto.removeListener(Helpers.wrapThis(this));

                _briroto.getLocationManager().stopLocation(false);

                pendingTickets.removeAllElements();
            }
        }

        public void addTicket(GTicketPrivate ticket) {
            if (_briroto == null) {
                return;
            }

            pendingTickets.addElement(ticket);
            // Only the first pending ticket registers the listener and starts location; later
            // tickets share that registration.
            if (pendingTickets.size() == 1) {
                _briroto.addListener(Helpers.wrapThis(this));

                // Start location updates
                _briroto.getLocationManager().startLocation();
            }
        }

        /**
         * Returns false without touching the queue when there is no location or location sharing
         * is off, so the next matching event retries.
         */
        private boolean uploadSiblingLocations() {
            // Check if we have any location fix to send to server
            GLocation location = _briroto.getUserManager().getSelf().getLocation();
            if ((location == null) || !_briroto.getConfig().isSharingLocation()) {
                return false;
            }

            // Send location to each sibling ticket
            for (GTicketPrivate ticket : pendingTickets) {

                // Clone GLocation object and set timestamp from ticket's start time
                GLocationPrivate tmp = (GLocationPrivate)location.clone();
                // A clone is taken so each ticket's timestamp does not overwrite the shared self
                // location.
                tmp.setTime(ticket.getStartTime());

                GLinkedList<GLocation> points = new GLinkedList<GLocation>();
                points.addLast(tmp);
                _briroto.getServerPost().invokeEndpoint(new LocationUploadRequest(_briroto, ticket, points), false);
                _briroto.getTicketProtocol().appendCompleted(ticket);
            }
            _briroto.getServerPost().doPost();

            return true;
        }

        /**
         * A successful upload stops the sender, which empties the queue and unregisters; a failed
         * attempt keeps listening.
         */
        public void eventsOccurred(GBriroto briroto, int type_mask, int event_code, Object object) {
            if ((1 == type_mask) &&
                (0 != (event_code & 0x100))) {
                if (uploadSiblingLocations()) {
                    stop();
                }
            }
        }
    }

    /**
     * Completes an initial sync locally by feeding syncedWithServer an empty response marked
     * not-from-refresh, then sends events.
     */
    private static class SyncRunnable implements Runnable
    {
        private GBrirotoPrivate _briroto;

        public SyncRunnable(GBrirotoPrivate briroto)
        {
            _briroto = briroto;
        }

        public void run()
        {
            // Checked at run time because the manager may have stopped between posting and
            // running.
            if (_briroto.isStarted())
            {
                ((GHistoryManagerPrivate) _briroto.getHistoryManager()).syncedWithServer( new InternalStructs.SyncResponse(), false );
                _briroto.getServerPost().sendEvents();
            }
        }
    }
}
