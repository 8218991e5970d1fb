package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * Keeps several views of the same users: userCache holds every user seen, users holds those added
 * through addUser, and standaloneUsers is an ordered subset with self at index 0.
 */
class UserManagerImpl implements GUserManagerPrivate
{
    ///  Users from the server indexed by id.
    private GHashtable<String, GCommon> userCache;

    ///  List of all users.
    private GVector<GUser> users;
    /**
     * Filled only for users with a non-empty id; setSelfUserId also puts self here.
     */
    private GHashtable<String, GUser> usersById;
    /**
     * Shares its keys with ticketsByInviteCode; both are written and removed together, one code at
     * a time.
     */
    private GHashtable<String, GUser> usersByInviteCode;

    ///  All active tickets indexed by invite code.
    private GHashtable<String, GTicket> ticketsByInviteCode;

    ///  List of all non-group users.
    private GVector<GUser> standaloneUsers;

    // Users that we're actively tracking.
    private RefCounter<GUser> trackers;

    private GUserPrivate self;
    private GTicketPrivate selfTicket;
    private GTrackPrivate selfTrack;

    private GBrirotoPrivate _briroto;
    private boolean started;
    private boolean sortingEnabled;
    private Comparator<GUser> userComparator;
    /**
     * Coalesces sort requests, so repeated orderChanged calls raise only one event until getUsers
     * sorts.
     */
    private boolean orderChangedPending;
    /**
     * True until load finishes; saveState does nothing while it is set, so the saves fired while
     * loading cannot overwrite the store with a partial list.
     */
    private boolean loadPending;
    private boolean persistenceEnabled;
    private int trackingMode;
    private FileStorageUnit store;
    private TrackClearListener trackListener;

    private static interface UserSortOrder extends Comparator<GUser>
    {
    }

    /**
     * Orders self first, then users with an active ticket, then active tickets in state 16, then
     * the newest start time first.
     */
    private static class UserComparator implements UserSortOrder
    {
        @Override
        public int compare(GUser lhs, GUser rhs)
        {
            return compareUsers(lhs, rhs);
        }

        public int compareUsers(GUser user1, GUser user2)
        {
            if (user1.isSelf() == true)
            {
                // If both users are self this still returns -1, so self is never expected twice in
                // one list.
                return -1;
            }
            else if (user2.isSelf() == true)
            {
                return 1;
            }

            GTicket ticket1 = user1.getActive();
            GTicket ticket2 = user2.getActive();
            if (ticket1 == null)
            {
                // Two users without an active ticket compare equal and keep no defined order
                // between them.
                return ticket2 != null ? 1 : 0;
            }
            else if (ticket2 == null)
            {
                return -1;
            }

            boolean first1 = (ticket1.getState() == 16);
            boolean first2 = (ticket2.getState() == 16);
            if (first1 != first2)
            {
                return first1 ? -1 : 1;
            }

            long start1 = ticket1.getStartTime();
            long start2 = ticket2.getStartTime();
            int result = 0;
            // Descending by start: starts 2000 and 1000 give -1, so the ticket that started later
            // sorts first.
            if (start1 > start2)
            {
                result = -1;
            }
            else if (start1 < start2)
            {
                result = 1;
            }
            return result;
        }
    }

    public UserManagerImpl()
    {
        userCache = new GHashtable<String, GCommon>();
        users = new GVector<GUser>();
        usersById = new GHashtable<String, GUser>();
        usersByInviteCode = new GHashtable<String, GUser>();
        ticketsByInviteCode = new GHashtable<String, GTicket>();
        standaloneUsers = new GVector<GUser>();
        trackers = new RefCounter<GUser>();
        started = false;
        sortingEnabled = false;
        userComparator = new UserComparator();
        orderChangedPending = false;
        persistenceEnabled = true;
        trackingMode = 1;
        store = new FileStorageUnit();
        loadPending = true;
    }

    ////////////////////////////////////////////////////////////////////////////
    // GUserManager:
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public GArray<GUser> getUsers()
    {
        // A sort is flagged only by orderChanged and is applied lazily here, on read.
        applyPendingSort();
        return users;
    }

    @Override
    public GUser getSelf()
    {
        return self;
    }

    @Override
    public GTrack getSelfTrack()
    {
        return selfTrack;
    }

    @Override
    public void enableSorting(boolean enable)
    {
        sortingEnabled = enable;
        // Raising the flag even when disabling lets listeners refresh; applyPendingSort then
        // clears it without sorting.
        orderChanged();
    }

    @Override
    public boolean anyActive()
    {
        // Walks all standalone users, including self at index 0.
        return anyTicketActive(standaloneUsers.elements());
    }

    @Override
    public GArray<GUser> getStandaloneUsers()
    {
        return standaloneUsers;
    }

    @Override
    public void enablePersistence(boolean enable)
    {
        persistenceEnabled = enable;
        if (!persistenceEnabled)
        {
            // Saving right away rewrites the store with only the self entry, so the stored users
            // are dropped from disk.
            save();
        }
    }

    @Override
    public void setUserTrackingMode(int mode)
    {
        trackingMode = mode;
    }

    @Override
    public int getUserTrackingMode()
    {
        return trackingMode;
    }

    @Override
    public void startTrackingAll()
    {
        // Index 0 is self, so start at 1.
        for (int ii = 1, len = standaloneUsers.size(); ii < len; ++ii)
        {
            // Goes through startTracking, so each call adds one count per user rather than setting
            // it.
            startTracking(standaloneUsers.elementAt(ii));
        }
    }

    @Override
    public void stopTrackingAll(boolean clear)
    {
        if (clear)
        {
            // Drops all counts at once; the else branch removes only one count per user.
            trackers.clear();
        }
        else
        {
            for (int ii = 1, len = standaloneUsers.size(); ii < len; ++ii)
            {
                stopTracking(standaloneUsers.elementAt(ii));
            }
        }
    }

    @Override
    public int startTracking(GUser user)
    {
        // Don't track self, or non-standalone users.
        if (!standaloneUsers.contains(user) || user.isSelf())
        {
            return -1;
        }

        Debug.log(1, "[User.startTracking] User: " + Helpers.safeStr(user.getId()));
        int count = trackers.increment(user);
        // Only the first tracker for a user triggers a server post; later calls only raise the
        // count.
        if (1 == count)
        {
            if (null != _briroto)
            {
                _briroto.getServerPost().doPost(5000);
            }
        }
        return count;
    }

    @Override
    public int stopTracking(GUser user)
    {
        Debug.log(1, "[User.stopTracking] User: " + Helpers.safeStr(user.getId()));
        // Unlike startTracking, there is no standalone or self check here.
        return trackers.decrement(user);
    }

    @Override
    public int getNumTrackers(GUser user)
    {
        return trackers.count(user);
    }

    @Override
    public Enumeration<GUser> getTracking()
    {
        return trackers.keys();
    }

    @Override
    public boolean anyActiveTracked()
    {
        return anyTicketActive(trackers.keys());
    }

    ////////////////////////////////////////////////////////////////////////////
    // GUserManagerPrivate:
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public GUser findOrCreateUserByUserId(String uid)
    {
        // Returns null before start, after stop, or for an empty id.
        if (null != _briroto && !Helpers.isEmpty(uid))
        {
            GUserPrivate user = (GUserPrivate)findUserByUserId(uid);
            if (null != user)
            {
                return user;
            }

            // A new user is added to users and usersById, but not to standaloneUsers.
            user = LibFactory.createUser();
            user.setId(uid);
            ((GImagePrivate)user.getAvatar()).attachCache(_briroto.getImageCache());
            addUser(user);
            refreshUser(user);
            return user;
        }

        return null;
    }

    @Override
    public GUser findUserByUserId(String uid)
    {
        if (Helpers.isEmpty(uid))
        {
            return null;
        }
        return usersById.get(uid);
    }

    @Override
    public GUser findUserByInviteCode(String code)
    {
        String checked = TicketCode.cleanupInviteCode(code);
        // Lookups use the cleaned code, so callers may pass a raw code; a code that fails cleanup
        // gives null.
        return (null != checked) ? findUserByCodeInternal(checked) : null;
    }

    @Override
    public GTicket findTicketByInviteCode(String code)
    {
        String checked = TicketCode.cleanupInviteCode(code);
        return (null != checked) ? findTicketByCodeInternal(checked) : null;
    }

    @Override
    public void start(GBrirotoPrivate briroto, GPrimitive saved)
    {
        // Save engine reference.
        _briroto = briroto;

        // Setup store that we will save users into.
        store.start(briroto, null, Helpers.staticString("users_v2"));
        loadPending = true;

        // Create user that represents our self.
        String uid = null;
        self = new UserImpl();
        self.setSelf(true);
        if (saved != null)
        {
            uid = saved.getString(Helpers.staticString("un"));
            // The id has to be set before addUser so self is also indexed by id; with no saved
            // state, self stays without an id and saveState will not write.
            setSelfUserId(uid, false);
        }
        addUser(self);
        // Added first, so self always sits at index 0 of standaloneUsers; the loops that start at
        // 1 depend on this.
        addStandaloneUser(self);

        // Create dummy ticket that represents our self so we can reuse object oriented API for publishing
        // locations to server.
        selfTicket = new TicketImpl(true);
        selfTrack = (GTrackPrivate)selfTicket.getTrack();
        self.addTicket(selfTicket);

        // Clear the raw locations of the self track on matching events.
        trackListener = new TrackClearListener(selfTrack);
        briroto.addListener(trackListener);

        // Load stored user data.
        load(uid);

        // Flip started flag.
        started = true;
    }

    @Override
    public void stop()
    {
        // Stop listening to ourself.
        _briroto.removeListener(trackListener);
        trackListener = null;

        // Save all users to disk.
        saveState();

        // Disconnect from our storage container.
        store.stop();

        // Release all resources.
        clear();

        // Release engine reference.
        started = false;
        _briroto = null;
    }

    @Override
    public boolean isStarted()
    {
        return started;
    }

    @Override
    public void setActive(boolean active)
    {
        Enumeration<GUser> itrUsers = users.elements();
        while (itrUsers.hasMoreElements())
        {
            GUser user = itrUsers.nextElement();
            if (!(user.isSelf()))
            {
                GArray<GTicket> tickets = user.getTickets();
                int numTickets = tickets.length();
                for (int ii = 0; ii < numTickets; ++ii)
                {
                    GTicketPrivate ticket = (GTicketPrivate)tickets.at(ii);
                    // Tickets of self are never toggled here.
                    ticket.setActive(active);
                }
            }
        }

        if (!active)
        {
            // Save any data we're keeping.
            save();
        }
    }

    @Override
    public void save()
    {
        // Before start or after stop this does nothing.
        if (null == _briroto)
        {
            return;
        }

        // Save internal state.
        saveState();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Static helpers:
    ////////////////////////////////////////////////////////////////////////////
    public static void deleteUserStore(GDirectory directory, String name)
    {
        String exact = FileStorageUnit.buildFileName(name, Helpers.staticString("users_v2"));
        directory.deleteFile(exact);
    }

    ////////////////////////////////////////////////////////////////////////////
    // GUserManagerPrivate:
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public GTicket viewTicket(GUserTicket userTicket)
    {
        if (null == userTicket)
        {
            return null;
        }

        // Grab relevant data from params.
        GUserPrivate user = (GUserPrivate)userTicket.getUser();
        GTicketPrivate ticket = (GTicketPrivate)userTicket.getTicket();
        // A user or ticket given as null yields null and nothing is added.
        if (null == user || null == ticket)
        {
            return null;
        }

        // Look for this user in our current data set.
        String uid = user.getId();
        String code = ticket.getCode();
        if (user.isSelf() || Helpers.isEmpty(uid) || Helpers.isEmpty(code))
        {
            // Can't have a user reference us, and we need an id and code to look ourself up.
            return null;
        }

        GUserPrivate existingUser = (GUserPrivate)findUserByUserId(uid);
        boolean isVisible = false;
        boolean isNewTicket = true;
        // addUser also indexes the invite codes of any tickets the new user already carries.
        if (null == existingUser)
        {
            // User doesn't exist yet, so add user and ticket.
            addUser(user);
            if (null != user.findTicketByInviteCode(code))
            {
                // If we added a user and they already have a ticket, then we don't need to
                // add the ticket a second time.
                isNewTicket = false;
            }
        }
        else
        {
            // User already exists.  Grab ticket.
            GTicketPrivate existingTicket = (GTicketPrivate)existingUser.findTicketByInviteCode(code);
            // A code already known as a standalone ticket is never viewed twice; the caller gets
            // null and no event.
            if (null != existingTicket && existingTicket.isStandalone())
            {
                // Ticket already exists as a standalone ticket.
                return null;
            }
            if (null != existingTicket && existingTicket.isStandalone() != ticket.isStandalone())
            {
                // Ticket exists, but needs to be recategorized.
                existingUser.removeTicket(existingTicket);
            }

            // Point local user variable to the user in the system that we found.
            // from here on out we'll operate on existingUser.
            user = existingUser;

            // Look for a standalone ticket that represents this user.
            isVisible = (existingUser.getActiveStandalone() != null);
        }

        // Now that we've inserted the user, look for a ticket too.
        if (isNewTicket)
        {
            // At this point, we know we don't have the ticket.
            user.addTicket(ticket);
        }

        // Only standalone tickets make a user standalone and get written to disk.
        if (ticket.isStandalone())
        {
            if (!isVisible)
            {
                addStandaloneUser(user);
            }
            saveState();
        }

        // Notify listeners about this ticket and return.
        ticket.eventsOccurred(_briroto, 4, 4, ticket);
        return ticket;
    }

    @Override
    public void setSelfUserId(String uid, boolean saveChange)
    {
        self.setId(uid);
        cacheUser(self);
        // If self had an earlier id, that entry stays in usersById as well.
        usersById.put(uid, self);

        // Retrieve our own details.
        refreshUser(self);

        // Save new state.
        if (saveChange)
        {
            saveState();
        }
    }

    @Override
    public void setSelfLocation(GLocation loc, boolean record, boolean important)
    {
        // Store location on the self user.
        self.setLocation(loc);

        // With important set, the type is 256 | 8192 = 8448.
        int adjustedType = 256;
        if (important)
        {
            adjustedType |= 8192;
        }

        // Append the location to the self track and to the history tickets.
        if (record)
        {
            GBrirotoPrivate briroto = _briroto;
            long timestamp = briroto.getTime();

            // Copy location to self track as well.
            selfTrack.add(loc, timestamp);
            long duration = briroto.getConfig().getTrackTrimLength();
            // Keeps only the last duration worth of points, counted back from timestamp.
            selfTrack.trim(timestamp, false, duration);

            // Notify upper layer that ticket has a new location.
            if (important)
            {
                selfTicket.eventsOccurred(briroto, 4, 128, selfTicket);
            }

            GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
            int len = tickets.length();
            for (int pos = 0; pos < len; ++pos)
            {
                // Grab this ticket from the list.
                GTicketPrivate ticket = (GTicketPrivate)tickets.at(pos);
                if (!ticket.isActive() || !ticket.isVisible())
                {
                    // Stops at the first history ticket that is inactive or not visible; tickets
                    // after it get no location.
                    break;
                }

                // Get track for this ticket.
                GTrackPrivate track = (GTrackPrivate)ticket.getTrack();
                track.add(loc, timestamp);

                // Trim old data.
                track.trim(timestamp, false, duration);

                // Notify upper layer that ticket has a new location.
                if (important)
                {
                    ticket.eventsOccurred(briroto, 4, 128, ticket);
                }
            }
        }

        // Notify upper layer that we have a new location.
        _briroto.eventsOccurred(_briroto, 1, adjustedType, null);
    }

    @Override
    public GUserPrivate resolveUser(GUserPrivate user)
    {
        String uid = user.getId();
        if (Helpers.isEmpty(uid))
        {
            // We have no method of referencing this user so we can't resolve them.
            return null;
        }
        // The cache is keyed by id, so one id always maps to the first object cached for it.
        GUserPrivate existing = (GUserPrivate)userCache.get(uid);
        if (null != existing)
        {
            // User already exists, but actual ref isn't current, so merge in anything that is new.
            existing.merge(user, _briroto);
            return existing;
        }

        // 'user' is now current, so install it in cache.
        cacheUser(user);
        return user;
    }

    @Override
    public GUserPrivate extractFromCache(String id, boolean update)
    {
        // Attempt to pull this user from the cache.
        GUserPrivate user = (GUserPrivate)userCache.get(id);
        if (null != user)
        {
            return user;
        }

        // Not in cache so create a new user.
        user = new UserImpl();
        user.setId(id);

        // Add user to our master list of "all users".
        cacheUser(user);

        if (update)
        {
            // Make sure we have the latest on this user.
            refreshUser(user);
        }

        return user;
    }

    private void cacheUser(GUserPrivate user)
    {
        if (null != _briroto)
        {
            GImagePrivate avatar = (GImagePrivate)user.getAvatar();
            avatar.attachCache(_briroto.getImageCache());
        }

        // An existing entry under the same id is replaced.
        userCache.put(user.getId(), user);
    }

    @Override
    public void addUser(GUserPrivate user)
    {
        // add to generic list
        users.addElement(user);

        // add to hash
        String uid = user.getId();
        // Users with no id can only be reached through users or the invite code index.
        if (!Helpers.isEmpty(uid))
        {
            usersById.put(uid, user);
        }
        addInviteIndex(user);

        // set user reference
        user.setBriroto(_briroto);
        // Needs a started manager; _briroto is used with no null check.
        _briroto.eventsOccurred(_briroto, 1, 2048, user);

        // reorder
        user.orderChanged();
    }

    @Override
    public void removeUser(GUserPrivate user)
    {
        user.setBriroto(null);
        users.removeElement(user);
        String uid = user.getId();
        if (!Helpers.isEmpty(uid))
        {
            usersById.remove(uid);
        }
        removeInviteIndex(user);
        _briroto.eventsOccurred(_briroto, 1, 4096, user);
    }

    @Override
    public void addStandaloneUser(GUserPrivate user)
    {
        standaloneUsers.addElement(user);
        // Each add takes a reference that removeStandaloneUser gives back; the list is not checked
        // for duplicates.
        user.addReference();
        _briroto.eventsOccurred(_briroto, 65538, 32, user);

        saveState();
    }

    @Override
    public void removeStandaloneUser(GUserPrivate user)
    {
        // Remove all standalone tickets assigned to user.
        GArray<GTicket> tickets = user.getTickets();
        int len = tickets.length();
        // The tickets are gathered first and removed in a second pass, so removing does not
        // disturb the walk over the user's live ticket list.
        GVector<GTicket> oldTickets = new GVector<GTicket>(len);
        for (int ii = 0; ii < len; ++ii)
        {
            GTicketPrivate ticket = (GTicketPrivate)tickets.at(ii);
            if (ticket.isStandalone())
            {
                oldTickets.addElement(ticket);
            }
        }
        for (int ii = 0, len2 = oldTickets.length(); ii < len2; ++ii)
        {
            GTicketPrivate ticket = (GTicketPrivate)oldTickets.at(ii);
            user.removeTicket(ticket);
        }

        // Remove user from standalone users list.
        standaloneUsers.removeElement(user);

        // Drops only one tracker count, not all of them.
        trackers.decrement(user);

        user.removeReference();
        _briroto.eventsOccurred(_briroto, 65538, 64, user);

        saveState();
    }

    @Override
    public void refreshUser(GUserPrivate user)
    {
        if (user.isSelf())
        {
            // Called before the request is sent.
            _briroto.getNotificationCenter().skipSync(1);
        }
        // Users with no id are never requested from the server.
        if (!Helpers.isEmpty(user.getId()))
        {
            RefreshUserEndpoint endpoint = new RefreshUserEndpoint(_briroto, user);
            _briroto.getServerPost().invokeEndpoint(endpoint, true);
        }
    }

    @Override
    public void modifyUser(GUserPrivate user, String name, String value)
    {
        ModifyUserEndpoint endpoint = new ModifyUserEndpoint(_briroto, user, name, value);
        _briroto.getServerPost().invokeEndpoint(endpoint, true);
    }

    @Override
    public void orderChanged()
    {
        // Already flagged for resort.
        if (orderChangedPending)
        {
            return;
        }

        // Set flag so we sort next time we get data.
        orderChangedPending = true;

        // Notify upper layer that ordering has changed.
        if (null != _briroto)
        {
            _briroto.eventsOccurred(_briroto, 1, 16384, null);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Private Methods:
    ////////////////////////////////////////////////////////////////////////////
    private boolean anyTicketActive(Enumeration<GUser> itrUsers)
    {
        while (itrUsers.hasMoreElements())
        {
            GUserPrivate user = (GUserPrivate)itrUsers.nextElement();
            GTicket ticket = user.getActiveStandalone();
            if (ticket != null && !ticket.isCompleted())
            {
                return true;
            }
        }
        return false;
    }

    private void applyPendingSort()
    {
        // If we're not flagged for a resort then return early.
        if (!orderChangedPending)
        {
            return;
        }

        // Reset flag.
        orderChangedPending = false;

        if (sortingEnabled)
        {
            // The user list is sorted in place, so arrays already handed out by getUsers change
            // order as well.
            users.sort(userComparator);
        }
    }

    private void load(String selfId)
    {
        // Load stored users from disk.
        loadState(selfId);

        // Allow saves.
        loadPending = false;
    }

    private void loadState(String selfId)
    {
        // Load user from disk if we have it.
        GPrimitive loaded = store.load();
        // A missing or unreadable store leaves only self in place and saving open.
        if (null == loaded)
        {
            return;
        }
        GPrimitive primitive = loaded.get(Helpers.staticString("self"));
        if (null != primitive)
        {
            GUserPrivate temp = new UserImpl();
            temp.decode(primitive);
            // Make sure DB is for the user as described by selfId.
            if (!Helpers.safeEquals(selfId, temp.getId()))
            {
                // Nuke the bad db so we don't keep doing this.
                store.remove();
                return;
            }

            // Merge in temp user data.
            self.merge(temp, _briroto);
        }
        // With persistence off, stored users are skipped on load, though still on disk until the
        // next save.
        if (persistenceEnabled)
        {
            long now = _briroto.getTime();

            GPrimitive users = loaded.get(Helpers.staticString("users"));
            if (null != users)
            {
                for (int ii = 0, len1 = users.size(); ii < len1; ++ii)
                {
                    GPrimitive node = users.get(ii);

                    GUserPrivate user = new UserImpl();
                    user.decode(node);

                    // Drop tickets that expired more than two days ago.
                    GArray<GTicket> tickets = user.getTickets();
                    int len2 = tickets.length();
                    for (int jj = 0; jj < len2; ++jj)
                    {
                        GTicketPrivate ticket = (GTicketPrivate)tickets.at(jj);
                        if (8 == ticket.getState())
                        {
                            // Loaded tickets in state 8 are moved to state 16.
                            ticket.setState(16);
                        }
                        // 172800000 ms is 2 * 24 * 3600 * 1000, two days past the expiry time.
                        if (now - ticket.getExpireTime() > 172800000L)
                        {
                            user.removeTicket(ticket);
                            // Stepping jj and len2 back keeps the walk in step with a ticket list
                            // that shrinks on removal.
                            --jj;
                            --len2;
                        }
                    }

                    // Keep only users that still have tickets.
                    if (0 != tickets.length())
                    {
                        cacheUser(user);
                        addUser(user);
                        // Calls saveState, which does nothing here because loadPending is still
                        // true.
                        addStandaloneUser(user);
                    }
                }
            }
        }
    }

    private void saveState()
    {
        // Make sure we have an id for self, and that we're done loading.
        if (null == self.getId() || loadPending)
        {
            return;
        }

        // Create map as container.
        GPrimitive map = new Primitive(2);

        // Encode self into map.
        GPrimitive self_encoded = new Primitive(2);
        self.encode(self_encoded, 0);
        map.put(Helpers.staticString("self"), self_encoded);

        // Save off items if persistence is enabled.
        if (persistenceEnabled)
        {
            // Walk standalone users, skipping self at index 0.
            int len = standaloneUsers.size();
            GPrimitive users = new Primitive(1);
            // Starts at 1 so self, kept at index 0, is stored only under "self".
            for (int ii = 1; ii < len; ++ii)
            {
                GUserPrivate user = (GUserPrivate)standaloneUsers.elementAt(ii);

                GPrimitive user_encoded = new Primitive(2);
                user.encode(user_encoded, 1);

                users.put(user_encoded);
            }
            map.put(Helpers.staticString("users"), users);
        }

        store.save(map);
    }

    private void clear()
    {
        // Clear all users.
        while (users.size() > 0)
        {
            // Always index 0, because removeUser shrinks users on each pass.
            removeUser((GUserPrivate)users.elementAt(0));
        }

        // Clear standalone users.
        standaloneUsers.removeAllElements();
        trackers.clear();

        // Release self reference.
        self = null;
    }

    private void addInviteIndex(GUserPrivate user)
    {
        // Add all incoming tickets for this user to our "tickets by code" hash.
        if (user.isSelf())
        {
            // Self has no incoming tickets.
            return;
        }
        GArray<GTicket> tickets = user.getTickets();
        int numTickets = tickets.length();
        for (int ii = 0; ii < numTickets; ++ii)
        {
            GTicket ticket = tickets.at(ii);
            addTicketToInviteIndex(user, ticket);
        }
    }

    @Override
    public void addTicketToInviteIndex(GUser givenUser, GTicket givenTicket)
    {
        // Index this ticket by its invite code.
        if (givenTicket == selfTicket)
        {
            // Skip the self ticket.
            return;
        }

        {
            String code = givenTicket.getCode();
            if (code != null)
            {
                // A later ticket with the same code replaces the earlier entry in both maps.
                usersByInviteCode.put(code, givenUser);
                ticketsByInviteCode.put(code, givenTicket);
            }
        }
    }

    private void removeInviteIndex(GUserPrivate user)
    {
        // Remove all incoming tickets for this user from our "tickets by code" hash.
        if (user.isSelf())
        {
            // Self has no incoming tickets.
            return;
        }
        GArray<GTicket> tickets = user.getTickets();
        int numTickets = tickets.length();
        for (int ii = 0; ii < numTickets; ++ii)
        {
            GTicket ticket = tickets.at(ii);
            removeTicketFromInviteIndex(ticket);
        }
    }

    @Override
    public void removeTicketFromInviteIndex(GTicket givenTicket)
    {
        // Remove this ticket from the invite code index.
        if (givenTicket == selfTicket)
        {
            // Skip the self ticket.
            return;
        }

        // Removes by code alone, so it also clears an entry that a different ticket with the same
        // code put in.
        String code = givenTicket.getCode();
        if (code != null)
        {
            usersByInviteCode.remove(code);
            ticketsByInviteCode.remove(code);
        }
    }

    private GUser findUserByCodeInternal(String code)
    {
        return usersByInviteCode.get(code);
    }

    private GTicket findTicketByCodeInternal(String code)
    {
        return ticketsByInviteCode.get(code);
    }

    private static class TrackClearListener implements GEventListener
    {
        private GTrackPrivate track;

        public TrackClearListener(GTrackPrivate track)
        {
            this.track = track;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object obj)
        {
            // 0x2000 is the same bit as the 8192 that setSelfLocation adds for important
            // locations.
            if (65538 == type && (code & 0x2000) != 0)
            {
                track.getLocationsRaw().clear();
            }
        }
    }
}
