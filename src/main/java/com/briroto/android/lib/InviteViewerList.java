/*
 * Holds the users who viewed an invite, with at most one entry per user id, and reconciles that
 * set with incoming lists. addViewer keeps an existing entry and only moves its time forward.
 * removeViewer ignores a removal older than the stored entry. merge either only adds or, when
 * complete, also removes anyone absent from the source. Listener and context calls are forwarded
 * to a CommonSink, which also sends this list's events.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInviteViewer;
import com.briroto.android.api.GInviteViewers;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GMap;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Viewers are kept in an ordered vector plus an index by user id, and every add or remove changes
 * both. Events go out only when a non-null briroto is passed.
 */
class InviteViewerList implements GInviteViewersPrivate
{
    private GVector<GInviteViewer> viewers;
    private GHashtable<String, GInviteViewer> viewersIndex;
    private CommonSink sink;
    /**
     * Stored and returned as given; nothing in this class reads it.
     */
    private GPrimitive changes;

    public InviteViewerList()
    {
        viewers = new GVector<>();
        viewersIndex = new GHashtable<>();
        sink = new CommonSink(Helpers.staticString("InviteViewers"));
    }

    @Override
    public GArray<GInviteViewer> getViewers()
    {
        // Returns the live vector itself, so callers see later adds and removes.
        return viewers;
    }

    @Override
    public GMap<String, GInviteViewer> getViewersIndex()
    {
        return viewersIndex;
    }

    @Override
    public void setChanges(GPrimitive changes)
    {
        this.changes = changes;
    }

    @Override
    public GPrimitive getChanges()
    {
        return changes;
    }

    @Override
    public boolean addViewer(GBriroto briroto, GInviteViewer viewer)
    {
        String userId = viewer.getUserId();

        // A repeated user id never adds a second entry: a newer time is copied onto the stored
        // viewer, and false tells merge the user was already present.
        GInviteViewerPrivate prev = (GInviteViewerPrivate)viewersIndex.get(userId);
        if (prev != null)
        {
            if (viewer.getLastViewedTime() > prev.getLastViewedTime())
            {
                prev.setLastViewedTime(viewer.getLastViewedTime());
            }
            return false;
        }

        viewers.addElement(viewer);
        viewersIndex.put(userId, viewer);

        if (briroto != null)
        {
            // Category 27 is sent with what 1 for an add, 2 for a remove and 4 for a clear.
            eventsOccurred(briroto, 27, 1, viewer);
        }

        return true;
    }

    @Override
    public void removeViewer(GBriroto briroto, GInviteViewer viewer)
    {
        String userId = viewer.getUserId();
        GInviteViewerPrivate prev = (GInviteViewerPrivate)viewersIndex.get(userId);
        if (prev == null)
        {
            // No longer in the list
            return;
        }

        // Example: with a stored time of 200, a removal carrying 150 keeps the entry, and one
        // carrying 200 or more removes it.
        if (viewer.getLastViewedTime() < prev.getLastViewedTime())
        {
            // The stored viewer is newer than the one to remove
            return;
        }

        // The stored instance is removed, which may be a different object from the argument, and
        // that stored instance is the one sent with the event.
        viewers.removeElement(prev);
        viewersIndex.remove(userId);

        if (briroto != null)
        {
            eventsOccurred(briroto, 27, 2, prev);
        }
    }

    @Override
    public void clearViewers(GBriroto briroto)
    {
        viewers.removeAllElements();
        viewersIndex.clear();

        if (briroto != null)
        {
            eventsOccurred(briroto, 27, 4, null);
        }
    }

    @Override
    public void merge(GBriroto briroto, GInviteViewers src, boolean complete)
    {
        // With complete, tmp is a separate copy of the index, so ticking users off it leaves the
        // real index alone; without complete it aliases the index and is never modified.
        GHashtable<String, GInviteViewer> tmp = (complete) ? new GHashtable<String, GInviteViewer>() : viewersIndex;
        if (complete)
        {
            int length = viewers.size();
            for (int i = 0; i < length; ++i)
            {
                GInviteViewer viewer = viewers.elementAt(i);
                tmp.put(viewer.getUserId(), viewer);
            }
        }

        GArray<GInviteViewer> viewers = src.getViewers();
        int length = viewers.length();
        for (int i = 0; i < length; ++i)
        {
            GInviteViewer viewer = viewers.at(i);
            // Example: with A and B current and a complete source of B and C, B returns false and
            // leaves tmp, C is added, and A stays in tmp and is removed below.
            if (!addViewer(briroto, viewer) && complete)
            {
                // Still in the new list
                tmp.remove(viewer.getUserId());
            }
        }

        if (complete)
        {
            // Everything left in the hashtable is no longer in the list
            Enumeration<String> keys = tmp.keys();
            while (keys.hasMoreElements())
            {
                String userId = keys.nextElement();
                // Each leftover entry goes through removeViewer, which also sends a remove event
                // when briroto is set.
                removeViewer(briroto, tmp.get(userId));
            }
        }
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int category, int what, Object extra)
    {
        // The list passes itself as the event source.
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, category, what, extra);
    }

    @Override
    public boolean hasContext(long classId)
    {
        return sink.hasContext(classId);
    }

    @Override
    public void associateContext(long classId, Object context)
    {
        sink.associateContext(classId, context);
    }

    @Override
    public Object getContext(long classId)
    {
        return sink.getContext(classId);
    }

    @Override
    public void clearContext(long classId)
    {
        sink.clearContext(classId);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        this.sink.deriveContext(sink);
    }
}
