package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.core.GPrimitive;

/**
 * Holder for one data property: time, partner id, name and value. All are set once in the
 * constructor and only read afterwards.
 */
class DataRow implements GDataRow
{
    //  Constructor
    public DataRow(long time, long partnerId, String name, GPrimitive value)
    {
        this._time = time;
        this._partnerId = partnerId;
        this._name = name;
        this._value = value;
    }

    //  Time that data was generated.
    @Override
    public long getTime()
    {
        return _time;
    }

    //  Partner id that data was generated for.
    @Override
    public long getPartnerId()
    {
        return _partnerId;
    }

    //  Name of data property to set.
    @Override
    public String getName()
    {
        return _name;
    }

    //  Value of data property.
    @Override
    public GPrimitive getValue()
    {
        return _value;
    }

    private long _time;
    private long _partnerId;
    private String _name;
    private GPrimitive _value;
}
