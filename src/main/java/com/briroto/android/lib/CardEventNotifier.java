/*
 * Wraps one sink call so it can be kept and sent later. send hands the fields captured at
 * construction to the static notifyEvent, which callers can also use directly to fire at once.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventSink;

/**
 * Fires one event (type, code, extra) on a sink: either at once through notifyEvent, or later
 * through send when kept as a GEvent.
 */
class CardEventNotifier implements GEvent
{
    public CardEventNotifier(GEventSink sink, int type, int code, Object extra)
    {
        _sink = sink;
        _type = type;
        _code = code;
        _extra = extra;
    }

    public void send(GBriroto briroto)
    {
        // The briroto passed at send time, not one captured earlier, is what the sink receives.
        notifyEvent(briroto, _sink, _type, _code, _extra);
    }

    public static void notifyEvent(GBriroto briroto, GEventSink sink, int type, int code, Object extra)
    {
        sink.eventsOccurred(briroto, type, code, extra);
    }

    private GEventSink _sink;
    private int _type;
    private int _code;
    private Object _extra;
}
