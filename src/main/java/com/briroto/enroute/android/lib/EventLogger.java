/*
 * Formats each event from its type, code and two extras through EventsFormatter and logs it at
 * level 1; the source is not part of the line, so events from different managers look alike.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;

/**
 * Writes every event of the manager and of the managers it exposes to the debug log, one line each.
 */
class EventLogger implements GListener {
    @Override
    public void eventsOccurred(GSource source, int type, int code, Object extra1, Object extra2) {
        Helpers.log(1, EventsFormatter.format(type, code, extra1, extra2));
    }
}
