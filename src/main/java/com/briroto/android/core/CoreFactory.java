/*
 * Static factory that hides the engine's concrete classes: each method builds, or builds and
 * starts, a lib or hal object and returns it as a core interface. Callers outside the engine get
 * primitives, locations, regions, storage, location profile builders and providers without naming
 * Primitive, Location, CircleRegion or the other classes. No state is kept between calls.
 */
package com.briroto.android.core;

import android.content.Context;

import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.lib.CircleRegion;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.FileStorageUnit;
import com.briroto.android.lib.Location;
import com.briroto.android.lib.LocationProfileBuilder;
import com.briroto.android.lib.Primitive;

/**
 * Creates the core value types for code outside the engine.
 */
public class CoreFactory
{
    /**
     * An empty primitive of the given type (1 array, 2 object, 4 double, 8 long, 16 bool,
     * 32 string, 64 null).
     */
    public static GPrimitive createPrimitive(int type)
    {
        return new Primitive(type);
    }

    /**
     * The overload is chosen by the Java argument type, so createPrimitive(5L) builds a long
     * primitive while createPrimitive(5) with an int literal goes to the type-code overload above
     * and makes an empty primitive of type 5.
     */
    public static GPrimitive createPrimitive(long value)
    {
        return new Primitive(value);
    }

    public static GPrimitive createPrimitive(double value)
    {
        return new Primitive(value);
    }

    public static GPrimitive createPrimitive(boolean value)
    {
        return new Primitive(value);
    }

    public static GPrimitive createPrimitive(String value)
    {
        return new Primitive(value);
    }

    public static String createString(String value)
    {
        // Returns the same reference it was given, so null comes back as null.
        return value;
    }

    public static StringBuilder createStringBuilder(int capacity)
    {
        // capacity is only the builder's starting capacity, not a length; the builder still grows
        // past it.
        return new StringBuilder(capacity);
    }

    /**
     * Pass NaN for any float value that is not known.
     */
    public static GLocation createLocation(long time, double latitude, double longitude, float speed, float bearing, float altitude, float haccuracy, float vaccuracy)
    {
        return new Location(time, latitude, longitude, speed, bearing, altitude, haccuracy, vaccuracy);
    }

    /**
     * A location with only its coordinates set.
     */
    public static GLocation createLocation(double latitude, double longitude)
    {
        // The no-argument Location is built first and only its coordinates are set, so every other
        // value stays as that constructor leaves it.
        Location location = new Location();
        location.setLocation(latitude, longitude);
        return location;
    }

    /**
     * The region gets an accuracy of 3 meters, as the regions the engine builds for arrivals and
     * departures.
     */
    public static GRegion createRegion(double latitude, double longitude, double radius, String id)
    {
        // The fourth argument, 3, is the accuracy; radius and id are passed through unchanged.
        return new CircleRegion(latitude, longitude, radius, 3, id);
    }

    /**
     * A started storage unit named name, in the default directory and without prefix.
     */
    public static GStorageUnit createStorage(Context context, String name)
    {
        FileStorageUnit storage = new FileStorageUnit();
        // HalFactory wraps the raw Context into the holder that start expects, and the unit is
        // started before it is returned.
        storage.start(HalFactory.createContextHolder(context), null, null, name);
        return storage;
    }

    public static GLocationProfileBuilder createLocationProfileBuilder(int profile)
    {
        return new LocationProfileBuilder(profile);
    }

    public static GLocationProvider createLocationProvider(GContextHolder contextHolder)
    {
        // Unwraps the holder back to a plain Context for HalFactory.
        return HalFactory.createLocationProvider(contextHolder.getContext());
    }

    /**
     * Only takes effect before the engine has a context, see Debug.enableSignalHandlers.
     */
    public static void enableSignalHandlers(boolean enable)
    {
        Debug.enableSignalHandlers(enable);
    }
}
