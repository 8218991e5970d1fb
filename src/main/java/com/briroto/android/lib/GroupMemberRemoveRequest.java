/*
 * Removes a member from a group when a ticket merge fails. The base TicketMergeTask is built from
 * the caller's user and ticket, with a fixed true flag. This class only overrides notifyFailure,
 * which removes the stored member from the stored group.
 */
package com.briroto.android.lib;

class GroupMemberRemoveRequest extends TicketMergeTask
{
    //========================
    // Constructors
    //========================

    public GroupMemberRemoveRequest(GBrirotoPrivate briroto, GGroupPrivate group, GGroupMemberPrivate member,
        GUserPrivate self, GTicketPrivate ticket)
    {
        super(briroto, self, ticket, true);

        _group = group;
        _member = member;
    }

    //========================
    // Base Overloads
    //========================

    @Override
    protected boolean notifyFailure()
    {
        // Remove the member.
        _group.removeMember(_member);
        return false;
    }

    //========================
    // Protected Properties
    //========================

    protected GGroupPrivate _group;
    protected GGroupMemberPrivate _member;
}
