/*
 * Read-only view with getters only; GPoiBuilder has the matching setters and produces instances
 * through getPoi.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/**
 * A place of interest saved by the user.
 */
public interface GPoi extends GCommon
{
    String getId();
    GLatLng getLocation();
    GAddress getAddress();
    String getName();
    String getLabel();
    String getProviderId();
    String getExternalId();
}
