/*
 * Engine-side card ticket: besides its card id, member id and reference, it holds an aspect code,
 * a ticket id, an invite code, a creation time and the ticket itself, each settable from server
 * data.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GTicket;

/**
 * The engine's side of a card ticket: the fields it reads and fills in.
 */
interface GCardTicketPrivate extends GCardTicket
{
    String getCardMemberId();
    String getReference();
    void setCardId(String cardId);
    void setCardMemberId(String cardMemberId);
    void setAspect(int aspect);
    void setTicketId(String ticketId);
    void setInviteCode(String inviteCode);
    void setReference(String reference);
    void setCreatedTime(long createdTime);
    void setTicket(GTicket ticket);
}
