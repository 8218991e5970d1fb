/*
 * Setters for a group member's user, invite code and ticket; setTicket also takes a timeout as a
 * long.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;

/**
 * Setters of a group member.
 */
interface GGroupMemberPrivate extends GGroupMember
{
    void setUserId(String userId);
    void setInviteCode(String code);
    String getInviteCode();
    void setUser(GUser user);
    void setTicket(GTicket ticket, long timeout);
}
