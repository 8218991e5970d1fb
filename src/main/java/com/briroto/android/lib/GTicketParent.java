/*
 * Declares the callbacks a ticket makes to whatever holds it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;

/**
 * What holds a ticket (a user, or the history manager): told when the ticket order or its invites
 * change.
 */
public interface GTicketParent extends GCommon
{
    void orderChanged();
    void inviteCreated(GTicket ticket, GInvite invite);
    /**
     * Paired with inviteCreated, so the parent can track each invite from creation to removal.
     */
    void inviteRemoved(GTicket ticket, GInvite invite);
}
