/*
 * Adds a name, equality against any GCommon and a typed clone to the coordinates of GLatLng.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/**
 * A named point, such as a ticket's destination.
 */
public interface GPlace extends GLatLng
{
    String getName();
    boolean isEqual(GCommon other);
    GPlace clone();
}
