/*
 * Declares how the engine keeps an invite's viewers. It holds an index of the viewers by string
 * key, a change record, and operations to add, remove, clear and merge viewers, each of which
 * takes the instance.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInviteViewer;
import com.briroto.android.api.GInviteViewers;
import com.briroto.android.core.GMap;
import com.briroto.android.core.GPrimitive;

/**
 * The engine's side of an invite's viewers: adding, removing and merging them.
 */
interface GInviteViewersPrivate extends GInviteViewers
{
    GMap<String, GInviteViewer> getViewersIndex();
    void setChanges(GPrimitive changes);
    GPrimitive getChanges();
    /**
     * Returns whether the viewer was actually added.
     */
    boolean addViewer(GBriroto briroto, GInviteViewer viewer);
    void removeViewer(GBriroto briroto, GInviteViewer viewer);
    void clearViewers(GBriroto briroto);
    /**
     * The complete flag says whether src holds the whole viewer list or only part of it.
     */
    void merge(GBriroto briroto, GInviteViewers src, boolean complete);
}
