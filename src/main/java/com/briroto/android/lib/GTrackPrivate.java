/*
 * Declares the engine's side of a track: two location lists, one for all points and one for new
 * points not yet handled, plus adding, trimming and merging with another track. It is persistable.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPersistable;
import com.briroto.android.hal.GLinkedList;

interface GTrackPrivate extends GTrack, GPersistable
{
    GLinkedList<GLocation> getLocationsRaw();
    GLinkedList<GLocation> getNewLocationsRaw();
    void setLocations(GLinkedList<GLocation> locations);
    void setNewLocations(GLinkedList<GLocation> locations);
    int getSource();
    void setSource(int source);
    void setDistance(int distance);
    /**
     * addCore has no time argument, while add takes the time at which the location was added.
     */
    void addCore(GLocation location);
    void add(GLocation location, long time);
    /**
     * Cuts the track by time and length; keepLast keeps the newest point.
     */
    void trim(long time, boolean keepLast, long length);
    /**
     * Points before the cutoff time are not taken from the other track.
     */
    void merge(GTrackPrivate other, long cutoff);
}
