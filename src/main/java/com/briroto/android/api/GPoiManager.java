/*
 * Event sink that holds the user's GPoi list with a sync flag; updatePoi takes the old entry and
 * its replacement, and findPoiById looks up an entry by its id.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * The user's places of interest, kept in sync with the server.
 */
public interface GPoiManager extends GEventSink
{
    boolean isSynced();
    GArray<GPoi> getPois();
    void addPoi(GPoi poi);
    void updatePoi(GPoi poi, GPoi updatedPoi);
    void removePoi(GPoi poi);
    GPoi findPoiById(String id);
}
