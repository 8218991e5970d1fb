/*
 * Mutable counterpart of GPoi: each setter matches one GPoi getter except the id, which has no
 * setter here, and getPoi returns the built result.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/**
 * Builds a new place of interest, or an edited copy of one.
 */
public interface GPoiBuilder extends GCommon
{
    void setLocation(GLatLng location);
    void setAddress(GAddress address);
    void setName(String name);
    void setLabel(String label);
    void setProviderId(String providerId);
    void setExternalId(String externalId);
    GPoi getPoi();
}
