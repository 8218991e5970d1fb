package com.briroto.android.toolbox.listener;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Holds listeners and fires events to them.
 */
public interface GSource extends GCommon
{
    boolean addListener(GListener listener);
    boolean removeListener(GListener listener);
    GArray<GListener> getListeners();
    void eventsOccurred(GSource source, int type, int code, Object extra1, Object extra2);
}
