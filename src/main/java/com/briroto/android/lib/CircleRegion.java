/*
 * Holds a circular geographic region made of a centre, radius, accuracy and id, and converts it to
 * and from a GPrimitive under the short keys "lat", "lng", "rds", "acc" and "id". The five
 * configuration fields are private and only read through getters or replaced by decode(). The
 * public expiry, best-distance, best-accuracy, inside, exited and slots fields are left open for
 * other code to update. Equality looks only at the id, so two regions with the same id but
 * different centres count as equal.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Helpers;

public class CircleRegion implements GRegion
{
    public static final int SLOT_COUNT = 8;

    public CircleRegion(double lat, double lng, double radius, double accuracy, String id)
    {
        _latitude  = lat;
        _longitude = lng;
        _radius    = radius;
        _accuracy  = accuracy;
        _id        = id;

        // Reset state that is updated by internal control system.
        expiry       = Long.MAX_VALUE;
        bestDistance = Float.MAX_VALUE;
        bestAccuracy = Float.MAX_VALUE;
        inside       = false;
        exited       = false;
        // One long per slot, SLOT_COUNT (8) entries, all zero after construction.
        slots        = new long[SLOT_COUNT];
        for (int i = 0; i < SLOT_COUNT; i++)
        {
            slots[i] = 0;
        }
    }
    @Override
    public double getRadius()
    {
        return _radius;
    }

    @Override
    public double getAccuracy()
    {
        return _accuracy;
    }

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public boolean hasLocation()
    {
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
        // Scales degrees by one million and truncates toward zero in the int cast; for example
        // 51.25 becomes 51250000 and -1.25 becomes -1250000.
        return (int)(_latitude * 1E6);
    }

    @Override
    public int getLongitudeE6()
    {
        return (int)(_longitude * 1E6);
    }

    @Override
    public boolean isEqual(GCommon comparison)
    {
        CircleRegion region = (CircleRegion)comparison;
        // The argument must be a CircleRegion or null, since any other GCommon makes the cast
        // throw ClassCastException; centre, radius and accuracy play no part, and only the ids are
        // compared through Helpers.safeEquals.
        return ((null != region) &&
                Helpers.safeEquals(_id, region._id));
    }

    @Override
    public void encode(GPrimitive prim, int format)
    {
        prim.put(Helpers.staticString("lat"), _latitude);
        prim.put(Helpers.staticString("lng"), _longitude);
        prim.put(Helpers.staticString("rds"), _radius);
        prim.put(Helpers.staticString("acc"), _accuracy);
        // An empty id is left out of the primitive, so decode() later reads "id" from a primitive
        // that has no such key.
        if (!Helpers.isEmpty(_id))
        {
            prim.put(Helpers.staticString("id"), _id);
        }
    }

    @Override
    public void decode(GPrimitive prim)
    {
        // Only the five configuration fields are overwritten; the control-state fields and slots
        // keep whatever values they already hold.
        _latitude  = prim.getDouble(Helpers.staticString("lat"));
        _longitude = prim.getDouble(Helpers.staticString("lng"));
        _radius    = prim.getDouble(Helpers.staticString("rds"));
        _accuracy  = prim.getDouble(Helpers.staticString("acc"));
        _id        = prim.getString(Helpers.staticString("id"));
    }

    // Configuration settings.
    private String _id;
    private double _latitude;
    private double _longitude;
    private double _radius;
    private double _accuracy;

    // Control system state.
    public long expiry;
    public float bestDistance;
    public float bestAccuracy;
    public boolean inside;
    public boolean exited;

    // Collection of meta-data used by the control system.
    public long[] slots;
}
