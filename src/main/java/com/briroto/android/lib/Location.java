/*
 * Holds one position fix and the spherical math used on fixes. Absent values are marked by
 * sentinels rather than flags: NaN for coordinates, altitude, bearing, speed and accuracies, and
 * -1 for provider and time. The has* methods test those sentinels. Static helpers give the
 * great-circle distance (spherical law of cosines on the Earth radius) and the initial bearing
 * between two points. encode and decode carry only latitude, longitude, bearing and time, and
 * equals and hashCode agree on time, microdegree coordinates and altitude.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

public class Location implements GLocationPrivate
{
    /**
     * Starts with every value absent, so each has* method returns false until a setter fills it.
     */
    public Location()
    {
        _latitude = Double.NaN;
        _longitude = Double.NaN;
        _provider = -1;
        _altitude = Float.NaN;
        _bearing = Float.NaN;
        _speed = Float.NaN;
        _haccuracy = Float.NaN;
        _vaccuracy = Float.NaN;
        _time = -1;
    }

    /**
     * Provider is not a parameter, so it stays -1 and hasProvider is false for fixes built here.
     */
    public Location(long time, double latitude, double longitude, float speed, float bearing, float altitude, float haccuracy, float vaccuracy)
    {
        _latitude = latitude;
        _longitude = longitude;
        _provider = -1;
        _altitude = altitude;
        _speed = speed;
        _bearing = bearing;
        _haccuracy = haccuracy;
        _vaccuracy = vaccuracy;
        _time = time;
    }

    /**
     * Java's == is false for NaN == NaN, so the explicit check lets two absent values compare
     * equal; any other pair falls back to plain equality.
     */
    public static boolean isEquals(float v1, float v2)
    {
        if (Float.isNaN(v1) && Float.isNaN(v2))
        {
            return true;
        }
        else
        {
            return (v1 == v2);
        }
    }

    public static boolean isValid(double latitude, double longitude)
    {
        if (Double.isNaN(latitude) || Double.isNaN(longitude))
        {
            return false;
        }
        // The exact point (0, 0) is rejected as a position, even though it lies in range.
        if (latitude == 0.0 && longitude == 0.0)
        {
            return false;
        }
        return (latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0);
    }

    public static boolean isValid(float latitude, float longitude)
    {
        if (Float.isNaN(latitude) || Float.isNaN(longitude))
        {
            return false;
        }
        if (latitude == 0.0 && longitude == 0.0)
        {
            return false;
        }
        return (latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0);
    }

    public static double distance(double lat1, double lng1, double lat2, double lng2)
    {
        // Degrees to radians
        double diff = 0.0174532925;
        double diffLat1 = lat1 * diff;
        double diffLng1 = lng1 * diff;
        double diffLat2 = lat2 * diff;
        double diffLng2 = lng2 * diff;
        // Example: from (0, 0) to (0, 1) the longitude difference is about 0.017453 rad, so the
        // central angle is about 0.017453 rad; times 6378137 that is about 111319 metres.
        double dist = distanceRad(diffLat1, diffLng1, diffLat2, diffLng2);
        // Earth radius in meters
        dist *= 6.378137E06;
        return dist;
    }

    public static double distanceRad(double lat1, double lng1, double lat2, double lng2)
    {
        double sinLat1 = Math.sin(lat1);
        double sinLat2 = Math.sin(lat2);
        double cosLat1 = Math.cos(lat1);
        double cosLat2 = Math.cos(lat2);
        double cosLng1mLng2 = Math.cos(lng1 - lng2);

        double dist = (sinLat1 * sinLat2) + (cosLat1 * cosLat2 * cosLng1mLng2);
        // Rounding can push the cosine just past plus or minus one, where Math.acos returns NaN;
        // clamping keeps nearly identical or opposite points finite.
        if (dist < -1.0) dist = -1.0;
        if (dist > 1.0) dist = 1.0;
        dist = Math.acos(dist);
        // After clamping, NaN can only come from a NaN input, so a pair with a missing coordinate
        // yields a distance of 0.
        if (Double.isNaN(dist))
        {
            dist = 0.0;
        }
        return dist;
    }

    public static double bearing(double lat1, double lon1, double lat2, double lon2)
    {
        // Degrees to radians
        double diff = 0.0174532925;
        double diffLat1 = lat1 * diff;
        double diffLng1 = lon1 * diff;
        double diffLat2 = lat2 * diff;
        double diffLng2 = lon2 * diff;
        double dist = bearingRad(diffLat1, diffLng1, diffLat2, diffLng2);
        // Radians to degrees
        dist *= 57.2957795;
        // The int cast truncates toward zero, so precision keeps the fraction with the sign of the
        // angle. Example: -45.5 gives integer part -45 and fraction -0.5, then (315 % 360) - 0.5 =
        // 314.5.
        double intPart = (int)dist;
        double precision = dist - intPart;
        dist = ((((int)dist + 360) % 360) + precision);
        // Needed for angles between -1 and 0: -0.3 truncates to 0, giving 0 - 0.3 = -0.3, which
        // this turns into 359.7.
        if (dist < 0.0) dist += 360.0;
        return dist;
    }

    public static double bearingRad(double lat1, double lon1, double lat2, double lon2)
    {
        // Uses the standard initial-bearing form. atan2 returns radians in the range -pi to pi,
        // measured clockwise from north.
        double y = Math.sin(lon2 - lon1) * Math.cos(lat2);
        double x = (Math.cos(lat1) * Math.sin(lat2)) - (Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1));
        return Math.atan2(y, x);
    }

    // GLocation
    @Override
    public boolean hasLocation()
    {
        return isValid(_latitude, _longitude);
    }

    @Override
    public boolean hasProvider()
    {
        return (-1 != _provider);
    }

    @Override
    public boolean hasAltitude()
    {
        return (!Float.isNaN(_altitude));
    }

    @Override
    public boolean hasBearing()
    {
        return (!Float.isNaN(_bearing));
    }

    @Override
    public boolean hasSpeed()
    {
        return (!Float.isNaN(_speed));
    }

    @Override
    public boolean hasHAccuracy()
    {
        return (!Float.isNaN(_haccuracy));
    }

    @Override
    public boolean hasVAccuracy()
    {
        return (!Float.isNaN(_vaccuracy));
    }

    @Override
    public boolean hasTime()
    {
        // Only -1 counts as absent, so a time of 0 is reported as present.
        return (-1 != _time);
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
        // The int cast truncates toward zero: 12.3456789 becomes 12345678. A NaN latitude becomes
        // 0 under Java's cast rules.
        return (int)(_latitude * 1e6);
    }

    @Override
    public int getLongitudeE6()
    {
        return (int)(_longitude * 1e6);
    }

    @Override
    public int getProvider()
    {
        return _provider;
    }

    @Override
    public float getAltitude()
    {
        return _altitude;
    }

    @Override
    public float getBearing()
    {
        return _bearing;
    }

    @Override
    public float getSpeed()
    {
        return _speed;
    }

    @Override
    public float getHAccuracy()
    {
        return _haccuracy;
    }

    @Override
    public float getVAccuracy()
    {
        return _vaccuracy;
    }

    @Override
    public long getTime()
    {
        return _time;
    }

    @Override
    public float distanceTo(GLatLng glatlng)
    {
        // No validity check is made, so a missing coordinate on this side gives 0 through
        // distanceRad.
        return (float)distance(_latitude, _longitude, glatlng.getLatitude(), glatlng.getLongitude());
    }

    @Override
    public float bearingTo(GLatLng glatlng)
    {
        return (float)bearing(_latitude, _longitude, glatlng.getLatitude(), glatlng.getLongitude());
    }

    @Override
    public GLocation clone()
    {
        // The constructor takes no provider, so the copy has provider -1 whatever this instance
        // holds.
        return new Location(_time, _latitude, _longitude, _speed, _bearing, _altitude, _haccuracy, _vaccuracy);
    }

    @Override
    public void setTime(long time)
    {
        _time = time;
    }

    @Override
    public void setLocation(double latitude, double longitude)
    {
        _latitude = latitude;
        _longitude = longitude;
    }

    @Override
    public void setAltitude(float altitude)
    {
        _altitude = altitude;
    }

    @Override
    public void setSpeed(float speed)
    {
        _speed = speed;
    }

    @Override
    public void setBearing(float bearing)
    {
        _bearing = bearing;
    }

    @Override
    public void setHAccuracy(float haccuracy)
    {
        _haccuracy = haccuracy;
    }

    @Override
    public void encode(GPrimitive parent, int flags)
    {
        // Only these four fields are written. Altitude, speed, accuracies and provider are not
        // carried.
        parent.put(Helpers.staticString("lt"), _latitude);
        parent.put(Helpers.staticString("ln"), _longitude);
        parent.put(Helpers.staticString("hd"), _bearing);
        parent.put(Helpers.staticString("ts"), _time);
    }

    @Override
    public void decode(GPrimitive parent)
    {
        // Fields without a key are left as they were, so decoding into a used instance keeps its
        // altitude, speed and accuracies.
        _latitude = parent.getDouble(Helpers.staticString("lt"));
        _longitude = parent.getDouble(Helpers.staticString("ln"));
        _bearing = (float)parent.getDouble(Helpers.staticString("hd"));
        _time = parent.getLong(Helpers.staticString("ts"));
    }

    @Override
    public boolean equals(Object o)
    {
        Location location = (Location)o;

        if (null == location)
        {
            return false;
        }

        // Coordinates are compared through the truncated microdegree values, so fixes differing by
        // less than a microdegree compare equal. Provider, speed, bearing and accuracies are
        // ignored.
        if (location.getTime() != getTime())
        {
            return false;
        }

        if (location.getLatitudeE6() != getLatitudeE6())
        {
            return false;
        }

        if (location.getLongitudeE6() != getLongitudeE6())
        {
            return false;
        }

        if (!isEquals(location.getAltitude(), getAltitude()))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Mixes exactly the fields equals compares, so equal fixes hash alike.
        HashBuilder builder = new HashBuilder();
        builder.appendLong(getTime());
        builder.append(getLatitudeE6());
        builder.append(getLongitudeE6());
        builder.appendFloat(getAltitude());
        return builder.getHash();
    }

    /**
     * Bounds are in microdegrees, matching getLatitudeE6 and getLongitudeE6. The (0, 0) rule
     * mirrors the floating overloads.
     */
    public static boolean isValid(int latitudeE6, int longitudeE6)
    {
        if (latitudeE6 == 0 && longitudeE6 == 0)
        {
            return false;
        }
        return (latitudeE6 >= -90000000 && latitudeE6 <= 90000000 && longitudeE6 >= -180000000 && longitudeE6 <= 180000000);
    }

    /**
     * Public and mutable. Any code can bypass the setters, so the sentinel rules hold only by
     * convention.
     */
    public double _latitude;
    public double _longitude;
    public int _provider;
    public float _altitude;
    public float _bearing;
    public float _speed;
    public float _haccuracy;
    public float _vaccuracy;
    public long _time;
}
