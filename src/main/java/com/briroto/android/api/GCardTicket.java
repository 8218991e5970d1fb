/*
 * Ties a card id to a ticket id, an invite code, a creation time and the GTicket itself.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A ticket shared (aspect 1) or requested (aspect 2) on a card.
 */
public interface GCardTicket extends GCommon
{
    String getCardId();
    int getAspect();
    String getTicketId();
    String getInviteCode();
    long getCreatedTime();
    GTicket getTicket();
}
