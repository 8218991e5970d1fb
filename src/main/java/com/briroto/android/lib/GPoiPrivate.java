/*
 * Declares the setters of a place of interest, along with copying and merging.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAddress;
import com.briroto.android.api.GPoi;
import com.briroto.android.core.GLatLng;

/**
 * Setters of a place of interest.
 */
interface GPoiPrivate extends GPoi
{
    void setId(String id);
    void setLocation(GLatLng location);
    void setAddress(GAddress address);
    void setName(String name);
    void setLabel(String label);
    void setProviderId(String providerId);
    void setExternalId(String externalId);
    /**
     * The return type is narrowed, so a copy can still be changed through these setters.
     */
    GPoiPrivate clone();
    /**
     * Takes the public type, so any GPoi can be merged into this one.
     */
    void merge(GPoi poi);
}
