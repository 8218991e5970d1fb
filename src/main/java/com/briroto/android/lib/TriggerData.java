/*
 * Holds the id, name, auto-send flag and ticket that a local trigger shares, and writes all of
 * them but the ticket. A trigger made for decoding gets its type from the constructor and the rest
 * from decode; a trigger made by the engine gets a fresh id at once.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

/**
 * The fields every local trigger shares. Types: 1 region, 2 time, 4 arrival, 5 departure.
 */
class TriggerData
{
    /**
     * Used before decode, which fills in the remaining fields.
     */
    public TriggerData(int type)
    {
        _type = type;
    }

    /**
     * The id is generated here, so it is known as soon as the trigger exists.
     */
    public TriggerData(int type, String name, boolean autoSend, GTicket ticket)
    {
        _type = type;
        // Each trigger gets its own fresh id, which encode writes and decode restores.
        _id = Platform.generateDeviceId();
        _name = name;
        _autoSend = autoSend;
        _ticket = ticket;
    }

    public String getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    public int getType()
    {
        return _type;
    }

    /**
     * No trigger built by the engine carries a time constraint.
     */
    public GTimeConstraint getTimeConstraint()
    {
        return null;
    }

    public boolean autoSend()
    {
        return _autoSend;
    }

    public GTicket getTicket()
    {
        return _ticket;
    }

    /**
     * The ticket is not written; a decoded trigger has none until its owner attaches one.
     */
    public void encode(GPrimitive output, int flags)
    {
        output.put(Helpers.staticString("id"), _id);
        // The type is written but decode does not read it back, so whoever decodes must pass the
        // matching type to the constructor.
        output.put(Helpers.staticString("type"), _type);
        if (null != _name)
        {
            output.put(Helpers.staticString("name"), _name);
        }
        // The flag is always written, even when false, so decode reads back the same value.
        output.put(Helpers.staticString("auto"), _autoSend);
    }

    /**
     * The type stays the one given to the constructor.
     */
    public void decode(GPrimitive input)
    {
        _id = input.getString(Helpers.staticString("id"));
        _name = input.getString(Helpers.staticString("name"));
        _autoSend = input.getBool(Helpers.staticString("auto"));
    }

    private int _type;
    private String _id;
    private String _name;
    private boolean _autoSend;
    private GTicket _ticket;
}
