/*
 * A latitude/longitude point with an optional name, written and read as a primitive with lat, lng
 * and name keys. Comparison goes through the E6 coordinates from LatLngImpl rather than the raw
 * doubles, and clone copies the raw fields into a new LocationPlace.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * A named point. Written as {lat, lng, name}, the shape the server uses for destinations.
 */
public class LocationPlace extends LatLngImpl implements GPlacePrivate
{
    /**
     * Used before decode, which fills in the fields.
     */
    public LocationPlace()
    {
        // NaN marks the coordinates as not yet set.
        this(Double.NaN, Double.NaN, null);
    }

    public LocationPlace(double latitude, double longitude, String name)
    {
        super(latitude, longitude);
        _name = name;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    /**
     * Places are equal when their names match and their coordinates match at 1e-6 degree.
     */
    @Override
    public boolean isEqual(GCommon other)
    {
        // Any GPlace, not only a LocationPlace, can compare equal if its E6 coordinates and its
        // name match.
        if (!(other instanceof GPlace))
        {
            return false;
        }
        GPlace place = (GPlace)other;
        return (getLatitudeE6() == place.getLatitudeE6()) &&
               (getLongitudeE6() == place.getLongitudeE6()) &&
               Helpers.safeEquals(_name, place.getName());
    }

    @Override
    public GPlace clone()
    {
        return new LocationPlace(_latitude, _longitude, _name);
    }

    @Override
    public void encode(GPrimitive output, int flags)
    {
        output.put(Helpers.staticString("lat"), _latitude);
        output.put(Helpers.staticString("lng"), _longitude);
        // A null name is left out rather than written, so a decoded place gets whatever getString
        // returns for a missing key.
        if (null != _name)
        {
            output.put(Helpers.staticString("name"), _name);
        }
    }

    @Override
    public void decode(GPrimitive input)
    {
        _latitude = input.getDouble(Helpers.staticString("lat"));
        _longitude = input.getDouble(Helpers.staticString("lng"));
        _name = input.getString(Helpers.staticString("name"));
    }

    private String _name;
}
