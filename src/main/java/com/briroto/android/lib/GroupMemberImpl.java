/*
 * Holds one group member: its user id and invite code as parsed from the server, plus the resolved
 * user and ticket objects. Setting a user releases a reference on the old user and adds one on the
 * new. Setting a ticket merges the old ticket's track into the new one and detaches the old ticket
 * from its user. MemberOrderComparator orders members with self first, then members with tickets,
 * active tickets ahead of inactive ones, and later start times first.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;

import java.util.Comparator;

class GroupMemberImpl implements GGroupMemberPrivate
{

    private interface MemberComparator extends Comparator<GGroupMember>
    {
    }

    public static class MemberOrderComparator implements MemberComparator
    {

        @Override
        public int compare(GGroupMember left, GGroupMember right)
        {
            return compareMembers(left, right);
        }

        /**
         * Both members need a user, since getUser is dereferenced with no null check; the left
         * member is tested for self before the right.
         */
        public int compareMembers(GGroupMember left, GGroupMember right)
        {
            // is left self?
            if (left.getUser().isSelf())
            {
                return -1;
            }
            else if (right.getUser().isSelf())
            {
                return 1;
            }

            // are both tickets?
            GTicket leftTicket = left.getTicket();
            GTicket rightTicket = right.getTicket();

            // A member without a ticket sorts after one with a ticket, and two members without
            // tickets compare equal.
            if (leftTicket == null)
            {
                return  (rightTicket != null) ? 1 : 0;
            }
            else if (rightTicket == null)
            {
                return -1;
            }

            // are both active?
            boolean leftActive = (0 != (leftTicket.getState() & 0x12));
            boolean rightActive = (0 != (rightTicket.getState() & 0x12));
            if (leftActive == rightActive)
            {
                // both active or both not active - compare by start time
                long leftStartTime = leftTicket.getStartTime();
                long rightStartTime = rightTicket.getStartTime();
                // Later start times sort first: start 200 against 100 returns -1, so the member
                // with 200 leads.
                if (leftStartTime > rightStartTime)
                {
                    return -1;
                }
                else if (leftStartTime < rightStartTime)
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                // only one is active, and that one goes first
                return (leftActive ? -1 : 1);
            }
        }
    }

    /**
     * Used by the parsers, which fill only the user id and invite code; user and ticket stay null.
     */
    public GroupMemberImpl()
    {
    }

    public GroupMemberImpl(GUser user, GTicket ticket)
    {
        // Takes one reference on the user, as setUser does, so a later setUser releases it.
        _user = user;
        _ticket = ticket;

        // add ref (right here)
        if (null != _user)
        {
            ((GUserPrivate)_user).addReference();
        }
    }

    @Override
    public GUser getUser()
    {
        return _user;
    }

    @Override
    public GTicket getTicket()
    {
        return _ticket;
    }

    @Override
    public void setUserId(String userId)
    {
        _userId = userId;
    }

    @Override
    public String getUserId()
    {
        return _userId;
    }

    @Override
    public GInvite getInvite()
    {
        // No invite object is held; a member knows its invite only by code.
        return null;
    }

    @Override
    public void setInviteCode(String code)
    {
        _inviteCode = code;
    }

    @Override
    public String getInviteCode()
    {
        return _inviteCode;
    }

    @Override
    public void setUser(GUser user)
    {
        // new user, release old one, if any
        if (null != _user)
        {
            ((GUserPrivate)_user).removeReference();
        }
        _user = user;

        // add ref (right here)
        if (null != _user)
        {
            ((GUserPrivate)_user).addReference();
        }
    }

    /**
     * Passing null clears the ticket with no merge, after releasing the old ticket from a non-self
     * user.
     */
    @Override
    public void setTicket(GTicket ticket, long timeout)
    {
        // merge the previous track into the new one unless the old ticket is in state 64
        if (null != ticket && null != _ticket && 64 != _ticket.getState())
        {
            // The merge needs the old ticket's briroto to read the trim length; without one the
            // new track is kept as it is.
            GBriroto briroto = ((GTicketPrivate)_ticket).getBriroto();
            if (null != briroto)
            {
                GTrackPrivate track = (GTrackPrivate)ticket.getTrack();
                GTrackPrivate prevTrack = (GTrackPrivate)_ticket.getTrack();
                long minTime = briroto.getConfig().getTrackTrimLength();
                // Merge runs before trim, so trimming, bounded by the timeout and the configured
                // minimum length, applies to the combined points. The new-locations list is
                // cleared afterwards.
                track.merge(prevTrack, timeout);
                track.trim(timeout, false, minTime);
                track.setNewLocations(null);
            }
        }

        // release the old ticket from the user, but not for the self
        if (null != _ticket && null != _user && !((GUserPrivate)_user).isSelf())
        {
            // Listeners on the old ticket are dropped before the user lets go of it.
            CommonSink.removeAllListeners(_ticket);
            ((GUserPrivate)_user).removeTicket((GTicketPrivate)_ticket);
        }

        // replace the ticket
        _ticket = ticket;
    }

    protected String _userId;
    protected String _inviteCode;
    protected GUser _user;
    protected GTicket _ticket;
}
