package com.briroto.android.lib;

import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GTicket;

/**
 * Setters of a card ticket.
 */
interface GCardTicketPrivate extends GCardTicket
{
    void setCardId(String cardId);
    void setCardMemberId(String cardMemberId);
    void setAspect(int aspect);
    void setTicketId(String ticketId);
    void setInviteCode(String inviteCode);
    void setReference(String reference);
    void setCreatedTime(long createdTime);
    void setTicket(GTicket ticket);
}
