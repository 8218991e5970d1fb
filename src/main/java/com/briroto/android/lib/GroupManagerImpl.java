/*
 * Keeps the group list for one briroto, persists it to the groups_v2 storage file, counts tracking
 * references, and sends group requests to the server through endpoint objects. start must run
 * first. It sets the briroto and server post, puts the self group at index 0, then reloads stored
 * groups through viewGroupById, which queues a sync request for each. Adds and removes save the
 * list, recheck whether every non-self group has reached state 4, and raise events on the
 * manager's own sink. Once all groups are in state 4, sync completion is flagged and announced.
 * stop removes all groups and listeners and nulls the briroto.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroup;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class GroupManagerImpl implements GGroupManagerPrivate
{
    /**
     * Delivers the sync-complete event later on the briroto's handler, setting the completion flag
     * at the moment the event goes out. isSynced therefore turns true only when listeners are
     * told.
     */
    private static class PostEventRunnable implements Runnable
    {
        public PostEventRunnable(GBriroto briroto, GroupManagerImpl self, GEvent event)
        {
            _briroto = briroto;
            _event = event;
            _manager = self;
        }

        @Override
        public void run()
        {
            // If the briroto stopped before this runnable ran, the event is dropped and sync is
            // never marked complete.
            if (_briroto.isStarted())
            {
                _manager.markSynced();
                _event.send(_briroto);
            }
        }

        private GBriroto _briroto;
        private GEvent _event;
        private GroupManagerImpl _manager;
    }

    public GroupManagerImpl()
    {
        _groups = new GVector<GGroup>();
        _tracking = new RefCounter<GGroup>();
        _eventSink = new CommonSink(Helpers.staticString("GroupManager"));
        _storage = new FileStorageUnit();
        _groupsSynced = false;
        _syncComplete = false;
    }

    @Override
    public boolean isSynced()
    {
        // Both flags are needed. _groupsSynced is set as soon as every group is in state 4, but
        // _syncComplete is set only when the event is actually delivered, which on the async path
        // happens later.
        return _groupsSynced && _syncComplete;
    }

    @Override
    public boolean isValidGroup(String input)
    {
        return 0 == validateGroupName(input);
    }

    @Override
    public int validateGroupName(String input)
    {
        return InviteImpl.validateGroupName(input);
    }

    @Override
    public GGroup viewGroup(String input)
    {
        return viewGroupById(input, true);
    }

    /**
     * Find or create group interface.
     */
    public GGroup viewGroupById(String input, boolean fSave)
    {
        // you dead?
        if (null == _briroto)
        {
            return null;
        }

        // sanitize group name
        input = InviteImpl.sanitizeGroupName(input, true);
        if (null == input)
        {
            return null;
        }

        // find or create group
        GGroupPrivate group = (GGroupPrivate)findGroupByGroupId(input);
        if (null != group)
        {
            return group;
        }

        // create new group
        group = new Group();
        group.setId(input);
        group.setName(input);
        group.setState(2);
        // Adding before the fetch gives the group its briroto. GroupEventsEndpoint and
        // MemberFetchEndpoint check for that briroto before applying results. Passing fSave false
        // lets loadGroups rebuild the list without rewriting the file.
        addGroupInternal(group, fSave);

        // fetch info on it
        viewGroup(group);

        return group;
    }

    @Override
    public GArray<GGroup> getGroups()
    {
        return _groups;
    }

    @Override
    public GGroup findGroupByGroupId(String groupId)
    {
        // A null or empty id never matches, and stored groups with an empty id are skipped.
        if (!Helpers.isEmpty(groupId))
        {
            int count = _groups.size();
            for (int ii = 0; ii < count; ++ii)
            {
                GGroup group = _groups.elementAt(ii);
                String id = group.getId();
                if (!Helpers.isEmpty(id))
                {
                    if (groupId.equalsIgnoreCase(id))
                    {
                        return group;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean anyActive()
    {
        return hasActiveGroup(_groups.elements());
    }

    @Override
    public Enumeration<GGroup> getTracking()
    {
        return _tracking.keys();
    }

    @Override
    public int startTracking(GGroup group)
    {
        // you dead?
        if (null == _briroto)
        {
            return 0;
        }
        // add the group in
        int count = _tracking.increment(group);
        // alert group their tracking state
        ((GGroupPrivate)group).startTracking(count);
        // if first and not self group, start a cycle
        if (1 == count && group != _selfGroup && null != _serverPost)
        {
            _serverPost.doPost(5000);
        }
        // return tracking count
        return count;
    }

    @Override
    public int stopTracking(GGroup group)
    {
        // you dead?
        if (null == _briroto)
        {
            return 0;
        }
        // subtract the group off, if necessary
        int count = _tracking.decrement(group);
        // alert group their tracking state
        ((GGroupPrivate)group).stopTracking(count);
        // return tracking count
        return count;
    }

    @Override
    public void startTrackingAll()
    {
        // iterate and start tracking everything
        int count = _groups.size();
        // Adds one reference to every group, the self group included; startTracking does not start
        // a post cycle for the self group.
        for (int ii = 0; ii < count; ++ii)
        {
            GGroup group = _groups.elementAt(ii);
            startTracking(group);
        }
    }

    @Override
    public void stopTrackingAll(boolean forceRelease)
    {
        // iterate and stop tracking everything
        int count = _groups.size();
        for (int ii = 0; ii < count; ++ii)
        {
            GGroup group = _groups.elementAt(ii);
            // With forceRelease, stopTracking is repeated until it reports 0, so the group is told
            // of each step down. Otherwise only one reference per group is released.
            if (forceRelease)
            {
                // remove all references immediately
                while (0 < stopTracking(group)) {}
            }
            else
            {
                // remove one
                stopTracking(group);
            }
        }
    }

    @Override
    public boolean anyActiveTracked()
    {
        return hasActiveGroup(_tracking.keys());
    }

    private boolean hasActiveGroup(Enumeration<GGroup> iter)
    {
        while (iter.hasMoreElements())
        {
            GGroup group = iter.nextElement();
            // A group counts as active only in state 4 with a non-null id.
            if (4 == group.getState() && null != group.getId())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isTracking(GGroup group)
    {
        return 0 != _tracking.count(group);
    }


    /////////////////
    //
    //  EVENT PUMP
    //
    /////////////////

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // assign
        _briroto = briroto;
        _serverPost = briroto.getServerPost();

        // start storage
        _storage.start(briroto, null, Helpers.staticString("groups_v2"));

        // create and add our self group
        _selfGroup = new SelfGroup();
        // The self group is added first and not saved, so it sits at index 0. checkSyncComplete
        // and save rely on that position when they skip index 0.
        addGroupInternal(_selfGroup, false);

        // load groups
        loadGroups();
    }

    @Override
    public void stop()
    {
        // destroy any active groups
        clear();

        // destroy local storage
        _storage.stop();

        // remove any listeners
        _eventSink.removeAllListeners();

        // bail
        _serverPost = null;
        // With the briroto cleared, viewGroupById, startTracking and stopTracking return early
        // until the next start.
        _briroto = null;
        // Both sync flags reset, so after a restart completion must be reached and announced
        // again.
        _groupsSynced = false;
        _syncComplete = false;
    }

    public static void deleteStoredGroups(GDirectory directory, String suffix)
    {
        // delete any groups saved to this filename
        String filename = FileStorageUnit.buildFileName(suffix, Helpers.staticString("groups_v2"));
        // The name is built from the given suffix and the same groups_v2 key that start hands to
        // the storage unit.
        directory.deleteFile(filename);
    }


    /////////////////////////
    //
    //  GROUPMANGERPRIVATE
    //
    /////////////////////////

    @Override
    public void addGroup(GGroupPrivate group)
    {
        addGroupInternal(group, true);
    }

    /**
     * Adds group to groups, adds groups to storage, tells group it has a briroto, doesn't manage tracking
     */
    public void addGroupInternal(GGroupPrivate group, boolean fSave)
    {
        _groups.addElement(group);

        group.setBriroto(_briroto);

        if (fSave)
        {
            save();
        }

        // The self group is left out of sync checks, as it is in checkSyncComplete's loop.
        if (group != _selfGroup)
        {
            checkServerSyncComplete();
        }

        // The add event fires for every group, the self group included, after storage and sync
        // state are updated.
        eventsOccurred(_briroto, 9, 4, group);
    }

    @Override
    public void removeGroup(GGroupPrivate group)
    {
        removeGroupInternal(group, true);
    }

    /**
     * Remove group from list, stop tracking it, tells it has no briroto, remove from storage
     * post an event, manage the server sync complete, because something just adjusted our state
     */
    public void removeGroupInternal(GGroupPrivate group, boolean fSave)
    {
        // Tracking is decremented even when the group was not in the list. Storage, the briroto
        // link and events are updated only if it was removed.
        boolean fRemoved = _groups.removeElement(group);
        _tracking.decrement(group);
        if (fRemoved)
        {
            if (fSave)
            {
                save();
            }
            // Clearing the briroto makes in-flight endpoints for this group that check it drop
            // their results.
            group.setBriroto(null);
            checkServerSyncComplete();
            eventsOccurred(_briroto, 9, 8, group);
        }
    }

    private void clear()
    {
        _tracking.clear();
        while (0 < _groups.size())
        {
            GGroupPrivate group = (GGroupPrivate)_groups.elementAt(0);
            // Groups are always taken from index 0 and removed without saving, so the stored file
            // still holds the list for the next start.
            removeGroupInternal(group, false);
        }
    }

    @Override
    public void viewGroup(GGroupPrivate group)
    {
        // viewGroup, createInvite, groupEvents and leaveGroup each build one endpoint and hand it
        // to the server post captured by start, so they need start to have run.
        GroupSyncRequest endpoint = new GroupSyncRequest(_briroto, group);
        _serverPost.invokeEndpoint(endpoint, true);
    }

    @Override
    public void createInvite(GGroupPrivate group, GInvitePrivate invite)
    {
        // apply brand
        invite.applyBrand(_briroto.getBrand());

        // and send it
        CreateInviteEndpoint endpoint = new CreateInviteEndpoint(_briroto, group, invite);
        _serverPost.invokeEndpoint(endpoint, true);
    }

    @Override
    public void groupEvents(GGroupPrivate group)
    {
        GroupEventsEndpoint endpoint = new GroupEventsEndpoint(_briroto, group);
        _serverPost.invokeEndpoint(endpoint, true);
    }

    @Override
    public void leaveGroup(GGroupPrivate group)
    {
        LeaveGroupEndpoint endpoint = new LeaveGroupEndpoint(_briroto, group);
        _serverPost.invokeEndpoint(endpoint, true);
    }

    @Override
    public void checkServerSyncComplete()
    {
        checkSyncComplete(false);
    }

    public void checkSyncComplete(boolean async)
    {
        // Once set, _groupsSynced stays true until stop, so later state changes never fire the
        // completion event again.
        if (_groupsSynced)
        {
            return;
        }

        // the self group at index 0 is skipped
        int count = _groups.size();
        // With groups [self, A in state 4, B in state 2] the loop returns at B. Once B reaches
        // state 4 and a later add or remove calls this again, the flag is set.
        for (int ii = 1; ii < count; ++ii)
        {
            GGroup group = _groups.elementAt(ii);
            if (4 != group.getState())
            {
                return;
            }
        }

        _groupsSynced = true;

        // The async path defers both the completion flag and the event to the handler. The direct
        // path sets the flag and notifies listeners before returning.
        if (async)
        {
            postEvent(9, 32, null);
        }
        else
        {
            markSynced();
            eventsOccurred(_briroto, 9, 32, null);
        }
    }

    public void markSynced()
    {
        _syncComplete = true;
    }

    private void postEvent(int type, int code, GCommon extra)
    {
        // create the event
        GEvent evt = new CardEventNotifier(Helpers.wrapThis(this), type, code, extra);

        // do a pseudo event post
        _briroto.getHandler().post(new PostEventRunnable(_briroto, Helpers.wrapThis(this), evt));
    }


    /////////////
    //
    //  STORAGE
    //
    /////////////

    private void loadGroups()
    {
        // have any state been written before?
        GPrimitive state = _storage.load();
        if (null == state)
        {
            return;
        }

        // process history from last quit
        GPrimitive groups = state.get(Helpers.staticString("groups"));
        if (null != groups)
        {
            int count = groups.size();
            for (int ii = 0; ii < count; ++ii)
            {
                GPrimitive groupState = groups.get(ii);
                // Only the decoded id is used. viewGroupById builds a fresh group from it and
                // requests its details, so no other decoded field is kept.
                GGroupPrivate group = new Group();
                group.decode(groupState);
                // check to make sure this isn't dupe from self
                viewGroupById(group.getId(), false);
            }
        }
    }

    private void save()
    {
        // create top-level object
        GPrimitive state = new Primitive(2);

        // save the groups, skipping the self group at index 0
        int count = _groups.length();
        // With only the self group, count is 1 and an empty groups array is still written; the
        // loop starts at 1 so the self group is never stored.
        if (0 < count)
        {
            GPrimitive groups = new Primitive(1);
            for (int ii = 1; ii < count; ++ii)
            {
                GGroupPrivate group = (GGroupPrivate)_groups.elementAt(ii);
                GPrimitive groupState = new Primitive(2);
                group.encode(groupState, 0);
                groups.put(groupState);
            }
            state.put(Helpers.staticString("groups"), groups);
        }

        _storage.save(state);
    }


    /////////////
    //
    //  EVENTS
    //
    /////////////
    @Override
    public boolean addListener(GEventListener listener)
    {
        return _eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _eventSink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _eventSink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto details, int type, int code, Object extra)
    {
        _eventSink.eventsOccurred(Helpers.wrapThis(this), details, type, code, extra);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _eventSink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object data)
    {
        _eventSink.associateContext(key, data);
    }

    @Override
    public Object getContext(long key)
    {
        return _eventSink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _eventSink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _eventSink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink source)
    {
        _eventSink.deriveContext(source);
    }

    /**
     * After start, index 0 holds the self group; stored and synced groups follow.
     */
    private GVector<GGroup> _groups;
    /**
     * Per-group tracking reference counts, kept apart from membership in _groups.
     */
    private RefCounter<GGroup> _tracking;

    private FileStorageUnit _storage;
    private CommonSink _eventSink;
    /**
     * Set by start and null after stop.
     */
    private GServerPost _serverPost;
    private GGroupPrivate _selfGroup;
    private GBrirotoPrivate _briroto;
    private boolean _groupsSynced;
    private boolean _syncComplete;
}
