/*
 * Each member carries its ids, its inviter, its state and two card tickets, with created and
 * modified times.
 */
package com.briroto.android.api;

/**
 * A member of a card, with the ticket it shares and the ticket it requests.
 */
public interface GCardMember extends GEventSink
{
    String getId();
    String getUserId();
    String getCardId();
    boolean isSelf();
    GCardMemberDescriptor getInviter();
    String getInviteId();
    GCardTicket getTicket();
    GCardTicket getRequest();
    GCardMemberState getState();
    long getCreatedTime();
    long getLastModifiedTime();
}
