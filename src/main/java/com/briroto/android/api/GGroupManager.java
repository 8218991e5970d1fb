/*
 * Validates and views groups from input strings, finds them by id, and tracks them one at a time
 * or all at once.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;

import java.util.Enumeration;

/**
 * The groups that the local user views and tracks.
 */
public interface GGroupManager extends GEventSink
{
    boolean isSynced();
    boolean isValidGroup(String input);
    int validateGroupName(String input);
    GGroup viewGroup(String input);
    GArray<GGroup> getGroups();
    GGroup findGroupByGroupId(String groupId);
    boolean anyActive();
    Enumeration<GGroup> getTracking();
    int startTracking(GGroup group);
    int stopTracking(GGroup group);
    void startTrackingAll();
    /**
     * stopTrackingAll takes a forceRelease flag, while startTrackingAll takes none.
     */
    void stopTrackingAll(boolean forceRelease);
    boolean anyActiveTracked();
}
