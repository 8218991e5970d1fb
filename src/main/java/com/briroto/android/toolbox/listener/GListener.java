package com.briroto.android.toolbox.listener;

import com.briroto.android.core.GCommon;

/**
 * Receives the events a GSource fires: the source, the event type, the code and two extras.
 */
public interface GListener extends GCommon
{
    void eventsOccurred(GSource source, int type, int code, Object extra1, Object extra2);
}
