/*
 * Declares setters for each field of a location, which is also persistable.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPersistable;

public interface GLocationPrivate extends GLocation, GPersistable
{
    void setTime(long time);
    /**
     * Latitude and longitude are set together as a single pair.
     */
    void setLocation(double latitude, double longitude);
    void setAltitude(float altitude);
    void setSpeed(float speed);
    void setBearing(float bearing);
    void setHAccuracy(float haccuracy);
}
