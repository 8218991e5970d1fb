/*
 * Maps a travel mode between its numeric type and the name the route server uses, and holds
 * optional settings that pass through encode and decode as they are. parseType and typeName are
 * inverses for the types 1, 2, 3 and 5; any other type is written as "unknown" and read back as 0.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Travel mode of a ticket. Written as {type, settings}, the shape of the "travel_mode" property,
 * with the type as the name the route server uses.
 */
class TravelModeImpl implements GTravelMode
{
    /**
     * Used before decode, which fills in the fields.
     */
    public TravelModeImpl()
    {
        this(0, null);
    }

    public TravelModeImpl(int type, GPrimitive settings)
    {
        _type = type;
        _settings = settings;
    }

    /**
     * Unknown names give 0.
     */
    public static int parseType(String name)
    {
        // Names must match exactly; there is no folding of case.
        if (Helpers.safeEquals(name, Helpers.staticString("drive")))
        {
            return 1;
        }
        if (Helpers.safeEquals(name, Helpers.staticString("cycle")))
        {
            return 2;
        }
        if (Helpers.safeEquals(name, Helpers.staticString("walk")))
        {
            return 3;
        }
        if (Helpers.safeEquals(name, Helpers.staticString("transit")))
        {
            return 5;
        }
        return 0;
    }

    public static String typeName(int type)
    {
        switch (type)
        {
            case 1:
                return Helpers.staticString("drive");
            case 2:
                return Helpers.staticString("cycle");
            case 3:
                return Helpers.staticString("walk");
            case 5:
                return Helpers.staticString("transit");
            default:
                return Helpers.staticString("unknown");
        }
    }

    @Override
    public int getType()
    {
        return _type;
    }

    @Override
    public GPrimitive getSettings()
    {
        return _settings;
    }

    @Override
    public boolean isEqual(GCommon other)
    {
        if (!(other instanceof GTravelMode))
        {
            return false;
        }
        GTravelMode mode = (GTravelMode)other;
        GPrimitive settings = mode.getSettings();
        // Types must match; settings count as equal only when both are null or this side's
        // settings report the other's as equal, so the comparison is always made from this
        // object's settings.
        return (_type == mode.getType()) &&
               ((null == _settings) ? (null == settings) : _settings.isEqual(settings));
    }

    @Override
    public void encode(GPrimitive output, int flags)
    {
        // The type is always written, as a name; settings are left out when there are none.
        output.put(Helpers.staticString("type"), typeName(_type));
        if (null != _settings)
        {
            output.put(Helpers.staticString("settings"), _settings);
        }
    }

    @Override
    public void decode(GPrimitive input)
    {
        _type = parseType(input.getString(Helpers.staticString("type")));
        // Settings are taken as stored, with no check of their shape.
        _settings = input.get(Helpers.staticString("settings"));
    }

    private int _type;
    private GPrimitive _settings;
}
