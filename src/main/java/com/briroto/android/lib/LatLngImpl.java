/*
 * Holds a latitude and longitude as given and reports them in degrees or as integer microdegrees.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;

/**
 * A bare coordinate pair.
 */
class LatLngImpl implements GLatLng
{
    public LatLngImpl(double latitude, double longitude)
    {
        _latitude = latitude;
        _longitude = longitude;
    }

    @Override
    public boolean hasLocation()
    {
        // Validity is decided by Location.isValid, not checked at construction.
        return Location.isValid(_latitude, _longitude);
    }

    @Override
    public double getLatitude()
    {
        return _latitude;
    }

    @Override
    public double getLongitude()
    {
        return _longitude;
    }

    @Override
    public int getLatitudeE6()
    {
        // The cast truncates toward zero: 52.5200009 gives 52520000, and -0.1275009 gives -127500.
        return (int)(_latitude * 1E6);
    }

    @Override
    public int getLongitudeE6()
    {
        return (int)(_longitude * 1E6);
    }

    protected double _latitude;
    protected double _longitude;
}
