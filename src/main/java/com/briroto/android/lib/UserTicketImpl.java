/*
 * Bundles a user, a ticket and an invite exactly as passed to the constructor.
 * UserManagerImpl.viewTicket reads the user and ticket from such a bundle and returns null if
 * either is null.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;

class UserTicketImpl implements GUserTicket
{
    public UserTicketImpl(GUser user, GTicket ticket, GInvite invite)
    {
        this.user = user;
        this.ticket = ticket;
        this.invite = invite;
    }

    @Override
    public GUser getUser()
    {
        return user;
    }

    @Override
    public GTicket getTicket()
    {
        return ticket;
    }

    @Override
    public GInvite getInvite()
    {
        return invite;
    }

    private GUser user;
    private GTicket ticket;
    private GInvite invite;
}
