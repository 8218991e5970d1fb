/*
 * Pairs a card member with one card ticket. The setters take the engine-side types and the getters
 * return the public ones, so whoever receives the pair sees only the public API.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.core.GCommon;

/**
 * A card member together with one of its card tickets, passed as the extra of member events.
 */
interface GCardMemberTicketPrivate extends GCommon
{
    GCardMember getCardMember();
    GCardTicket getCardTicket();
    void setCardMember(GCardMemberPrivate cardMember);
    void setCardTicket(GCardTicketPrivate cardTicket);
}
