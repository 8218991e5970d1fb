/*
 * Directions result filled in stages: fetchingStarted when a request begins, then either set with
 * the ETA values and a track, or failed.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GDirections;
import com.briroto.android.api.GTrack;

interface GDirectionsPrivate extends GDirections
{
    void fetchingStarted(GBriroto briroto);
    void set(long etaTs, long eta, GTrack track);
    void failed();
}
