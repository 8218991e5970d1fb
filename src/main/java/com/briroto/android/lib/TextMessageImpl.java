/*
 * Holds one text message's received flag, time, address and text, set once in the constructor and
 * returned unchanged by the GTextMessage getters.
 */
package com.briroto.android.lib;

/*package*/ class TextMessageImpl implements GTextMessage
{
    /**
     * Stores the arguments as given, without null or range checks.
     */
    public TextMessageImpl(boolean received, long time, String address, String text)
    {
        _received = received;
        _time = time;
        _address = address;
        _text = text;
    }

    @Override
    public boolean isReceived()
    {
        return _received;
    }

    @Override
    public long getTime()
    {
        return _time;
    }

    @Override
    public String getAddress()
    {
        return _address;
    }

    @Override
    public String getText()
    {
        return _text;
    }

    private boolean _received;
    private long _time;
    private String _address;
    private String _text;
}
