/*
 * Ticket list with a sync flag, a refresh call and lookups by ticket id or invite code.
 * simulateAddedEvents replays additions to a given listener, and setXoAListener pairs with
 * triggerXoAUpdate to drive one GXoAListener.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * The local user's own tickets (and sibling tickets of the same account), newest active first.
 */
public interface GHistoryManager extends GCommon
{
    boolean isSynced();
    GArray<GTicket> getTickets();
    boolean anyActive(boolean allow_others);
    void refresh();
    void simulateAddedEvents(GEventListener listener);
    boolean arePreSyncEventsEnabled();
    void setXoAListener(GXoAListener listener);
    void triggerXoAUpdate();
    GTicket findTicketByTicketId(String id);
    GTicket findTicketByInviteCode(String code);
}
