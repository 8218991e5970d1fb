/*
 * start takes the listener, which sets the time window and hears of changes, and a handler.
 * getEvents returns the events loaded so far, refresh asks for a new load, and stop ends updates.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.GCalendarEvent;

/**
 * The device's calendar events around the current time, loaded in the background.
 */
public interface GCalendarProvider extends GCommon
{
    void start(GCalendarListener listener, GHandler handler);
    void stop();
    void refresh();
    GVector<GCalendarEvent> getEvents();
}
