/*
 * Read view of a track: getLocations gives the whole list and getNewLocations a separate list,
 * both as GList, with the length and the distance as ints.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;

/**
 * A time-ordered list of locations: a shared trail or a route.
 */
public interface GTrack extends GCommon
{
    int length();
    GList<GLocation> getLocations();
    GList<GLocation> getNewLocations();
    int getDistance();
}
