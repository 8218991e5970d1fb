/*
 * Holds the record of one linked account: its invite type name, a numeric state, the last server
 * error and the server's account data, each set and read through plain accessors by the manager
 * and the refresh code.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GServerError;
import com.briroto.android.core.GPrimitive;

/**
 * A linked account starts out not linked (state 5) and without data.
 */
class LinkedAccount implements GLinkedAccountPrivate
{
    public LinkedAccount(String type)
    {
        _type = type;
        _state = 5;
    }

    @Override
    public String getType()
    {
        return _type;
    }

    @Override
    public int getState()
    {
        return _state;
    }

    @Override
    public void setState(int state)
    {
        _state = state;
    }

    @Override
    public GServerError getError()
    {
        return _error;
    }

    @Override
    public void setError(GServerError error)
    {
        _error = error;
    }

    @Override
    public GPrimitive getData()
    {
        return _data;
    }

    @Override
    public void setData(GPrimitive data)
    {
        _data = data;
    }

    /**
     * The type name is fixed at construction and is what LinkedAccountsManager.findAccount matches
     * against.
     */
    private String _type;
    private int _state;
    private GServerError _error;
    private GPrimitive _data;
}
