/*
 * Engine-side card member: start and stop bind it to an instance, and setters fill server fields
 * such as its ids, the inviter, two card tickets (ticket and request), and the creation and
 * modification times. The deleting flag marks a member whose removal is under way.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardMemberDescriptor;

/**
 * The engine's side of a card member: attachment and the fields the server fills in.
 */
interface GCardMemberPrivate extends GCardMember
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setId(String id);
    void setUserId(String userId);
    void setCardId(String cardId);
    void setInviter(GCardMemberDescriptor inviter);
    void setInviteId(String inviteId);
    void setTicket(GCardTicketPrivate ticket);
    void setRequest(GCardTicketPrivate request);
    void setCreatedTime(long createdTime);
    void setLastModifiedTime(long lastModifiedTime);
    void setDeleting(boolean deleting);
    boolean isDeleting();
}
