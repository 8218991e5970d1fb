/*
 * Persistable circle with its radius and accuracy as doubles; CoreFactory.createRegion always sets
 * the accuracy to 3.
 */
package com.briroto.android.core;

/**
 * A circle around a point, identified by its id.
 */
public interface GRegion extends GLatLng, GPersistable
{
    double getRadius();
    double getAccuracy();
    String getId();
    boolean isEqual(GCommon comparison);
}
