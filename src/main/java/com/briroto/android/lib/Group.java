package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * The group state decides how invites are handled. In state 0 they are only queued, in state 2
 * they are sent if an accepted invite exists, and in state 4 they are sent at once. Reaching state
 * 4 through setState sends every queued invite still in state 0.
 */
class Group implements GGroupPrivate
{
    public Group()
    {
        super();

        groupId = null;
        state = 0;
        members = new GVector<GGroupMember>();
        sortPending = false;
        memberComparator = new GroupMemberImpl.MemberOrderComparator();
        invites = new GVector<GInvite>();
        eventsNext = 0;
        eventSink = new CommonSink(Helpers.staticString("Group"));
    }

    ////////////////////////////////////////////////////////////////////////////
    //  GGroup
    ////////////////////////////////////////////////////////////////////////////

    public String getId()
    {
        return groupId;
    }

    public int getState()
    {
        return state;
    }

    public String getName()
    {
        return _name;
    }

    public GImage getAvatar()
    {
        return avatar;
    }

    public GArray<GGroupMember> getMembers()
    {
        return getMembers(true);
    }

    public GArray<GGroupMember> getMembers(boolean sort)
    {
        // A pending sort runs before the members are returned. The internal vector itself is
        // returned.
        if (sort)
        {
            sortMembersIfPending();
        }
        return members;
    }

    public GArray<GInvite> getInvites()
    {
        return invites;
    }

    public void clearInvites()
    {
        invites.removeAllElements();
    }

    public GGroupMember findMemberByUserId(String userId)
    {
        //  Quick validation of input
        if(Helpers.isEmpty(userId))
            return null;

        //  Find the specified member and return it.
        int size = members.size();
        // Members without a user id never match, and the first match is returned.
        for(int i = 0; i < size; ++i) {
            GGroupMemberPrivate member = (GGroupMemberPrivate)members.elementAt(i);
            String memberUserId = member.getUserId();
            if(Helpers.isEmpty(memberUserId) || !userId.equals(memberUserId)) {
                continue;
            }
            return member;
        }

        return null;
    }

    public void modify(String name, GImage avatar)
    {
        this._name = name;
        this.avatar = avatar;
    }

    public boolean send(GInvite invite, String message)
    {
        // quick validation of input
        if (null == invite)
            return false;

        GInvitePrivate inv = (GInvitePrivate)invite;
        // The invite is reset to state 0 and given the message before the group state is checked,
        // so this happens even when false is returned. State 0 is what setState looks for when it
        // sends queued invites.
        inv.setState(0);
        inv.setMessage(message);

        //  The handling of the invite depends on the state of the group.
        switch (state)
        {
            //  In state 0 the invite is only recorded; it is sent once the
            //  group reaches state 4.
            case 0:
                invites.addElement(invite);
                break;

            //  In state 2 the invite is recorded and sent through the group manager
            //  only if an accepted group invite exists.
            case 2:
                if (null == _briroto)
                    return false;

                invites.addElement(invite);

                // Without an accepted invite, the invite stays queued in state 0 until setState
                // reaches 4.
                if (hasAcceptedInvite())
                {
                    ((GGroupManagerPrivate)_briroto.getGroupManager()).createInvite(Helpers.wrapThis(this), inv);
                }
                break;

            //  In state 4 the invite is sent right away through the group manager.
            case 4:
                if (null == _briroto)
                    return false;

                invites.addElement(invite);
                ((GGroupManagerPrivate)_briroto.getGroupManager()).createInvite(Helpers.wrapThis(this), inv);
                break;

            //  Invites cannot be sent in any other state
            default:
                return false;
        }
        return true;
    }

    public void leave()
    {
        //  Can't performing leave without a briroto
        if(null != _briroto && 5 != state)
        {
            GGroupManagerPrivate manager = (GGroupManagerPrivate)_briroto.getGroupManager();

            // State 5 (leaving) is set before the manager sends the leave; its reply sets 6 or 9
            // and removes the group. A group in state 5, or one without a briroto, is left
            // unchanged.
            state = 5;
            manager.leaveGroup(Helpers.wrapThis(this));
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //  GGroupPrivate
    ////////////////////////////////////////////////////////////////////////////

    public void setBriroto(GBrirotoPrivate briroto)
    {
        //  Save off the briroto
        _briroto = briroto;

        //  Allocate and setup or cleanup members as necessary
        if (null != _briroto)
        {
            // A new listener is created for each briroto. bindMemberInvite attaches it to member
            // tickets created later.
            ticketListener = new TicketEventListener(Helpers.wrapThis(this));
        }
        else
        {
            // clearMembers runs while ticketListener is still set, so removeMember detaches that
            // same listener from each ticket. With _briroto already null, no removal events are
            // raised. Dropping orderChangedTask does not cancel a task already posted; that task
            // still runs orderChanged, which then only sets sortPending.
            clearMembers();
            ticketListener = null;
            orderChangedTask = null;
        }
    }

    public GBrirotoPrivate getBriroto()
    {
        return _briroto;
    }

    public void setId(String groupId)
    {
        this.groupId = groupId;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }

    public void setState(int state)
    {
        //  If the state has changed, then trigger any necessary behavior
        if (state != this.state)
        {
            // Setting the same state again does nothing, so the sends below happen once per
            // transition into state 4.
            this.state = state;

            //  Check to see whether we've waiting to send off the inserted group
            //  and establish tracking
            if (null != _briroto)
            {
                GGroupManagerPrivate manager = (GGroupManagerPrivate)_briroto.getGroupManager();
                manager.checkServerSyncComplete();
            }

            //  Once the group reaches state 4, send off the invites still waiting
            if (4 == this.state && null != _briroto)
            {
                GGroupManagerPrivate manager = (GGroupManagerPrivate)_briroto.getGroupManager();
                GGroupPrivate group = Helpers.wrapThis(this);

                int size = invites.length();
                for (int i = 0; i < size; ++i)
                {
                    //  If we've already sent this invite, we can skip it
                    GInvitePrivate invite = (GInvitePrivate)invites.at(i);
                    // Invites already handled by send or an earlier pass are skipped; only those
                    // in state 0 go out.
                    if (0 != invite.getState())
                        continue;

                    //  Okay, send this off
                    manager.createInvite(group, invite);
                }

                //  If we're now ready to start tracking, go ahead and do that
                if (manager.isTracking(group))
                {
                    _briroto.getServerPost().schedulePost();
                }
            }
        }
    }

    public void setName(String name)
    {
        this._name = name;
    }

    public void setEventsNext(long eventsNext)
    {
        this.eventsNext = eventsNext;
    }

    public long getEventsNext()
    {
        return eventsNext;
    }

    public void addMember(GGroupMemberPrivate member)
    {
        //  Add the group member to our collection and watch for
        //  events coming from that member's ticket/share.
        String userId = member.getUserId();
        // No duplicate check is made here; mergeMembers is where members are matched by user id.
        // _briroto must be set when the member has no user or carries an invite code.
        members.addElement(member);

        GUserPrivate user = (GUserPrivate)member.getUser();
        if (null == user)
        {
            GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
            user = userManager.extractFromCache(userId, false);

            //  If the user isn't currently being managed externally, then
            //  add it to the manager.
            if (null == userManager.findUserByUserId(userId))
            {
                userManager.addUser(user);
            }

            member.setUser(user);
        }

        //  See whether we have join or invite information for this
        //  member specified. If so, go ahead and bind everything.
        String inviteCode = member.getInviteCode();
        if(!Helpers.isEmpty(inviteCode)) {
            bindMemberInvite(member, inviteCode);
        }

        //  Indicate that this member has been added
        eventsOccurred(this._briroto, 10, 16, member);
    }

    public void removeMember(GGroupMemberPrivate member)
    {
        //  Remove the member from the list and remove any listeners
        //  being managed on the associated ticket, if any.
        members.removeElement(member);

        GTicket ticket = member.getTicket();
        if (null != ticket)
        {
            ticket.removeListener(ticketListener);
        }

        //  Indicate that this member is being removed
        if (null != _briroto)
        {
            // The event fires before the member's user, invite code and ticket are cleared, so
            // listeners still see them.
            eventsOccurred(_briroto, 10, 32, member);
        }

        //  Clear out the user, ticket, and invite reference
        member.setUser(null);
        member.setInviteCode(null);
        member.setTicket(null, 0);
    }

    public void mergeMembers(GVector<GGroupMemberPrivate> members)
    {
        //  Clone out our member list to remove out anyone no longer
        //  on the server.
        GVector<GGroupMember> cloned = new GVector<GGroupMember>(this.members);

        //  Iterate through the members specified and update anyone already added
        //  or add anyone new
        int membersSize = members.size();
        // Each match removes its entry from the clone, so a local member is matched at most once,
        // and whatever is left afterwards is removed. Example: local [A, B] and incoming [B, C]
        // give B merged, C added and A removed. A second incoming entry with an id already matched
        // is added as a new member. Members added here are not in the clone and so are never
        // removed below.
        for(int index = 0; index < membersSize; ++index) {
            GGroupMemberPrivate newMember = members.elementAt(index);

            //  Clear the 'found' flag - we want to only match a given member to a member
            //  in the local group once.
            boolean found = false;

            //  See whether we can map this new member against an existing one
            String userId = newMember.getUserId();
            int clonedSize = cloned.size();
            for(int i = 0; i < clonedSize; i++) {
                GGroupMemberPrivate member = (GGroupMemberPrivate)cloned.elementAt(i);
                // Incoming members need a non-null user id. A local member with a null id never
                // matches.
                if(!userId.equals(member.getUserId())) {
                    continue;
                }

                //  Mark this element as found so that we won't iterate over it again
                found = true;

                //  Merge the 'merged' member with the local member
                mergeMember(member, newMember);

                //  Remove the clone entry now that we've matched up
                cloned.removeElementAt(i);
                // Breaking right after removeElementAt keeps the loop from using clonedSize once
                // it is stale.
                break;
            }

            //  If there is no 'clone' matching this member, then this must be a new add
            if(!found) {
                addMember(newMember);
            }
        }

        //  Remove anyone that wasn't merged
        int clonedSize = cloned.size();
        // removeMember edits this.members, not the clone, so this index walk is unaffected.
        for(int i = 0; i < clonedSize; i++) {
            GGroupMemberPrivate member = (GGroupMemberPrivate)cloned.elementAt(i);
            removeMember(member);
        }
    }

    public void mergeMember(GGroupMemberPrivate dest, GGroupMemberPrivate src)
    {
        mergeMember(dest, src.getInviteCode());
    }

    public void mergeMember(GGroupMemberPrivate member, String newInviteCode)
    {
        GTicketPrivate ticket = (GTicketPrivate)member.getTicket();

        // Cases: with no ticket and a null code, nothing happens; with no ticket and a code, the
        // member is bound even when the code equals the stored one. With a ticket and a null code,
        // the member is unbound; with a ticket and a different code, it is rebound; with the same
        // code, nothing happens.
        if (null == ticket)
        {
            //  Without a ticket, bind only if a new invite code was given
            if (null != newInviteCode)
            {
                bindMemberInvite(member, newInviteCode);
            }
        }
        else
        {
            //  If we have a ticket but no invite code then clear the binding
            if (null == newInviteCode)
            {
                bindMemberInvite(member, null);
            }
            //  If the invite codes don't match, bind the new one
            else if (!newInviteCode.equals(member.getInviteCode()))
            {
                bindMemberInvite(member, newInviteCode);
            }
        }
    }

    public void clearMembers()
    {
        //  Remove all the members in the group
        while(members.size() > 0) {
            // removeMember shrinks the vector, so index 0 always holds the next member, and the
            // loop ends when the vector is empty.
            removeMember((GGroupMemberPrivate)members.elementAt(0));
        }
    }

    private void bindMemberInvite(GGroupMemberPrivate member, String inviteCode)
    {
        // _briroto must be set. A null code unbinds: the ticket is cleared and nothing is looked
        // up or posted.
        GTicketPrivate matchingTicket = null;

        //  If the code specified is valid then find the matching ticket
        if (null != inviteCode)
        {
            //  If this is the SELF user, then search the history manager for a matching
            //  invite code. Otherwise, add a new ticket to the user for the member.
            if (((GUserPrivate)member.getUser()).isSelf())
            {
                // The self user reuses its own ticket from history. The result is null when no
                // ticket has that code.
                matchingTicket = (GTicketPrivate)_briroto.getHistoryManager().findTicketByInviteCode(inviteCode);
            }
            else
            {
                //  Create a new ticket for this user.
                matchingTicket = createMemberTicket(member, inviteCode);

                //  Watch the ticket events so the member order can be updated.
                if (null != matchingTicket)
                {
                    matchingTicket.addListener(ticketListener);
                }

                //  New ticket being bound so go ahead and kick off a post
                if (_briroto.okToPost())
                {
                    _briroto.getServerPost().doPost();
                }
            }
        }

        //  If this member previously had a ticket associated, then signal that it is being unlinked
        if (null != member.getTicket())
        {
            // The unlink event fires while the old ticket is still set on the member.
            eventsOccurred(_briroto, 10, 1024, member);
        }

        //  Bind the new invite code and ticket to the member
        member.setInviteCode(inviteCode);
        member.setTicket(matchingTicket, _briroto.getTime());

        //  Reorder members
        scheduleOrderChanged();

        //  Indicate that this member has been updated
        eventsOccurred(_briroto, 10, 512, member);
    }

    private GTicketPrivate createMemberTicket(GGroupMemberPrivate member, String inviteCode)
    {
        GUserPrivate user = (GUserPrivate)member.getUser();

        //  Create an incoming ticket for this user
        GTicketPrivate ticket = new TicketImpl(true);

        //  Update the information for the ticket from all currently
        //  available information.
        ticket.setStandalone(false);
        // Both the id and the code come from the invite code.
        ticket.setId(inviteCode);
        ticket.setCode(inviteCode);
        ticket.setState(2);

        //  Add the ticket to the user
        user.addTicket(ticket);

        return ticket;
    }

    private void sortMembersIfPending()
    {
        if (!sortPending)
        {
            return;
        }

        // The flag is cleared before sorting. Only this method clears it, so new order-changed
        // events become possible again only after a sorted read.
        sortPending = false;
        members.sort(memberComparator);
    }

    protected void orderChanged()
    {
        //  Clear out the task used to schedule the order change
        clearPendingOrderChange();

        //  If we're already pending on a sort, then there's no
        //  need to dispatch when a task executes. We simply rely
        //  on the fact that we need to resort whenever the members
        //  list is accessed.
        if(sortPending) {
            // Clearing the task first lets the next ticket event schedule again. While a sort is
            // pending, further changes raise no event, so there is one event per unread sort.
            return;
        }

        sortPending = true;
        if (null != _briroto)
        {
            //  If there is an active briroto, dispatch the order change event.
            eventsOccurred(_briroto, 10, 64, Helpers.wrapThis(this));
        }
    }

    protected void scheduleOrderChanged()
    {
        //  If there's no briroto then we can just exit
        if (null == _briroto)
            return;

        //  If the order changed task is pending or we're already
        //  pending on a sort then there's no point in scheduling.
        if (null != orderChangedTask || sortPending)
            return;

        //  This is a new order changed task that we must execute
        orderChangedTask = new OrderChangedTask(Helpers.wrapThis(this));
        // At most one task is posted at a time, and none while a sort is pending, so a burst of
        // changes produces a single event.
        _briroto.getHandler().post(orderChangedTask);
    }

    private void clearPendingOrderChange()
    {
        //  Drop the reference to the pending order change task
        orderChangedTask = null;
    }

    /**
     * Look through the recent tickets for a group invite to this group in state 4.
     *
     * @return True if such an invite was found.
     */
    private boolean hasAcceptedInvite()
    {
        GArray<GTicket> tickets;
        int i;
        int len;
        GTicket ticket;
        GInvite invite;
        GArray<GInvite> invites;
        int j;
        int jlen;
        // _briroto must be set; send calls this only after its null check. Example: time 500000
        // and a maximum duration of 100000 give a threshold of 400000, and a ticket expiring at
        // 399999 ends the scan.
        long expThresh = _briroto.getTime() - _briroto.getConfig().getMaximumTicketDuration();

        //  Find all the tickets with an expiration time within the maximum
        //  ticket lifetime
        tickets = _briroto.getHistoryManager().getTickets();
        len = tickets.length();
        for (i = 0; i < len; ++i)
        {
            ticket = tickets.at(i);
            // The loop breaks instead of skipping, so tickets listed after the first one below the
            // threshold are never checked.
            if (ticket.getExpireTime() < expThresh)
                break;

            //  Find all the group invites in this ticket and check their state.
            invites = ticket.getInvites();
            jlen = invites.length();
            for (j = 0; j < jlen; ++j)
            {
                invite = invites.at(j);
                // Only invites whose address equals this group's name match; with a null name
                // nothing matches.
                if (7 == invite.getType()
                    && 4 == invite.getState()
                    && invite.getAddress().equals(_name))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public void startTracking(int duration)
    {
    }

    public void stopTracking(int reason)
    {
    }

    ////////////////////////////////////////////////////////////////////////////
    //  GStorable
    ////////////////////////////////////////////////////////////////////////////

    public void encode(GPrimitive output, int flags)
    {
        // An empty id or name is left out, and decode then reads it back as absent.
        if (!Helpers.isEmpty(groupId))
            output.put(Helpers.staticString("id"), groupId);
        if (!Helpers.isEmpty(_name))
            output.put(Helpers.staticString("nm"), _name);
    }

    public void decode(GPrimitive input)
    {
        // Both fields are overwritten, including when the input lacks them.
        groupId = input.getString(Helpers.staticString("id"));
        _name = input.getString(Helpers.staticString("nm"));
    }

    ////////////////////////////////////////////////////////////////////////////
    //  GEventSink
    ////////////////////////////////////////////////////////////////////////////

    public boolean addListener(GEventListener listener)
    {
        return eventSink.addListener(listener);
    }

    public boolean removeListener(GEventListener listener)
    {
        return eventSink.removeListener(listener);
    }

    public GArray<GEventListener> getListeners()
    {
        return eventSink.getListeners();
    }

    public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
    {
        eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, type, events, extra);
    }

    public boolean hasContext(long key)
    {
        return eventSink.hasContext(key);
    }

    public void associateContext(long key, Object value)
    {
        eventSink.associateContext(key, value);
    }

    public Object getContext(long key)
    {
        return eventSink.getContext(key);
    }

    public void clearContext(long key)
    {
        eventSink.clearContext(key);
    }

    public Enumeration<Long> getContextKeys()
    {
        return eventSink.getContextKeys();
    }

    public void deriveContext(GEventSink parent)
    {
        eventSink.deriveContext(parent);
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Fields
    ////////////////////////////////////////////////////////////////////////////

    private String groupId;
    private String _name;
    private String code;
    private GBrirotoPrivate _briroto;
    private int state;
    private GImage avatar;
    private GVector<GGroupMember> members;
    private boolean sortPending;
    private Comparator<GGroupMember> memberComparator;
    private GVector<GInvite> invites;
    private long eventsNext;
    private CommonSink eventSink;
    private TicketEventListener ticketListener;
    private OrderChangedTask orderChangedTask;

    /**
     * Listener on member tickets that schedules a reordering of the members.
     */
    private static class TicketEventListener implements GEventListener
    {
        private Group group;

        public TicketEventListener(Group group)
        {
            this.group = group;
        }

        public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
        {
            // Either bit schedules the same reorder, and scheduleOrderChanged merges repeated
            // calls.
            if ((events & 4) != 0)
            {
                group.scheduleOrderChanged();
            }
            else if ((events & 2) != 0)
            {
                group.scheduleOrderChanged();
            }
        }
    }

    /**
     * Runnable task used to notify the group event handler when
     * the order of the members changes.
     */
    private static class OrderChangedTask implements Runnable
    {
        private Group group;

        public OrderChangedTask(Group group)
        {
            this.group = group;
        }

        public void run()
        {
            // Runs on the briroto handler. orderChanged also handles a group whose briroto has
            // since been cleared.
            group.orderChanged();
        }
    }
}
