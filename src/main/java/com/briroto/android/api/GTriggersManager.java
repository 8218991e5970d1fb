/*
 * Local and remote triggers have separate add/remove pairs, and only the remote ones can be
 * refreshed and listed. Listeners register through addListener and removeListener, both of which
 * return a boolean.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

public interface GTriggersManager extends GCommon
{
    boolean addListener(GEventListener listener);
    boolean removeListener(GEventListener listener);
    void addLocalTrigger(GTrigger trigger);
    void removeLocalTrigger(GTrigger trigger);
    void addRemoteTrigger(GRemoteTrigger trigger);
    void removeRemoteTrigger(GRemoteTrigger trigger);
    void refreshRemoteTriggers();
    GArray<GRemoteTrigger> getRemoteTriggers();
}
