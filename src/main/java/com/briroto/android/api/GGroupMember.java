/*
 * Read-only view that ties a member's GUser and user id to its GTicket and GInvite; it has no
 * setters.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A member of a group: the user and the ticket it shares with the group.
 */
public interface GGroupMember extends GCommon
{
    GUser getUser();
    String getUserId();
    GTicket getTicket();
    GInvite getInvite();
}
