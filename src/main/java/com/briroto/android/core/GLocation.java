/*
 * Extends coordinates with optional fix data; each of these getters pairs with a has* check, and
 * distanceTo and bearingTo measure against any GLatLng and return floats.
 */
package com.briroto.android.core;

/**
 * A location fix. Each optional value has a has* test.
 */
public interface GLocation extends GLatLng
{
    boolean hasProvider();
    boolean hasAltitude();
    boolean hasBearing();
    boolean hasSpeed();
    boolean hasHAccuracy();
    boolean hasVAccuracy();
    boolean hasTime();
    int getProvider();
    float getAltitude();
    float getBearing();
    float getSpeed();
    float getHAccuracy();
    float getVAccuracy();
    long getTime();
    float distanceTo(GLatLng glatlng);
    float bearingTo(GLatLng glatlng);
    GLocation clone();
}
