/*
 * Holds one card member and one card ticket. The setters take the private interfaces, the getters
 * return them as the public GCardMember and GCardTicket types, and each getter returns null until
 * its setter runs.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;

class CardMemberTicketHolder implements GCardMemberTicketPrivate
{
    public CardMemberTicketHolder()
    {
    }

    @Override
    public GCardMember getCardMember()
    {
        return _cardMember;
    }

    @Override
    public GCardTicket getCardTicket()
    {
        return _cardTicket;
    }

    @Override
    public void setCardMember(GCardMemberPrivate cardMember)
    {
        _cardMember = cardMember;
    }

    @Override
    public void setCardTicket(GCardTicketPrivate cardTicket)
    {
        _cardTicket = cardTicket;
    }

    private GCardMemberPrivate _cardMember;
    private GCardTicketPrivate _cardTicket;
}
