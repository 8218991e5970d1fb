/*
 * Holds one operation's state and, once attached, the ticket it drives. The state is filled either
 * from a server primitive in the constructor or field by field from another GOperation in merge.
 * The ticket is never read from the primitive and stays null until setTicket is called. Every
 * ticket method (ETA, visibility, metadata) does nothing while the ticket is null. The ETA and
 * visibility setters change the ticket and then ask the ticket's owning Briroto instance to post
 * to the server at once, so a change does not wait for a later post.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GC;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GOperation;

/**
 * @hidden
 */
@SuppressWarnings("JavadocReference")
class Operation implements GOperationPrivate
{
    public Operation()
    {
    }

    public Operation(GPrimitive op)
    {
        // The state defaults to active and changes only when the primitive's completed flag is
        // true. The _ticket field is not touched here.
        _state = EnRouteConstants.OPERATION_STATE_ACTIVE;
        _id = op.getLong(StringLookup.str("_id"));
        _taskId = op.getLong(StringLookup.str("task_id"));
        _startTime = op.getLong(StringLookup.str("start_time"));
        _ticketId = op.getString(StringLookup.str("ticket_id"));
        _inviteUrl = op.getString(StringLookup.str("invite_url"));
        _inviteCode = op.getString(StringLookup.str("invite_code"));

        // Completed operations start in the completed state.
        boolean completed = op.getBool(StringLookup.str("completed"));
        if (completed)
            _state = EnRouteConstants.OPERATION_STATE_COMPLETE;
    }

    /*
     * GOperationPrivate interface.
     */

    @Override
    public void merge(GOperation operation)
    {
        // Copies every value that GOperation exposes except the ticket, so a ticket already
        // attached to this object survives the merge.
        _state = operation.getState();
        _id = operation.getId();
        _taskId = operation.getTaskId();
        _startTime = operation.getStartTime();
        _ticketId = operation.getTicketId();
        _inviteUrl = operation.getInviteUrl();
        _inviteCode = operation.getInviteCode();
    }

    /*
     * GOperation interface.
     */

    @Override
    public int getState()
    {
        return _state;
    }

    @Override
    public long getId()
    {
        return _id;
    }

    @Override
    public long getStartTime()
    {
        return _startTime;
    }

    @Override
    public String getTicketId()
    {
        return _ticketId;
    }

    @Override
    public String getInviteUrl()
    {
        return _inviteUrl;
    }

    @Override
    public String getInviteCode()
    {
        return _inviteCode;
    }

    @Override
    public long getTaskId()
    {
        return _taskId;
    }

    @Override
    public GTicket getTicket()
    {
        return _ticket;
    }

    @Override
    public void setState(int state)
    {
        _state = state;
    }

    @Override
    public void setTicket(GTicket ticket)
    {
        _ticket = ticket;
    }

    @Override
    public void setInviteCode(String code)
    {
        _inviteCode = code;
    }

    @Override
    public void setTicketEta(long duration)
    {
        // With no ticket the method returns before clamping or posting. Otherwise a request of
        // 120000 is raised to 300000, while 600000 passes through to updateEta unchanged.
        if (_ticket == null) return;

        // Clamp to a minimum of 5 minutes.
        if (duration < 300000) duration = 300000;
        _ticket.updateEta(duration);

        // Force immediate post.
        forceServerPost();
    }

    @Override
    public void setTicketVisibile(boolean visible)
    {
        // Without a ticket there is nothing to show, hide or post.
        if (_ticket == null) return;

        // Apply visibility.
        if (visible)
        {
            _ticket.setVisibility(GC.TICKET_VISIBILITY_LOCATION_VISIBLE(), null);
        }
        else
        {
            // Hiding also drops any route on the ticket. The null check avoids calling updateRoute
            // when there is no route to clear.
            _ticket.setVisibility(GC.TICKET_VISIBILITY_LOCATION_HIDDEN(), null);
            if (_ticket.getRoute() != null)
                _ticket.updateRoute(null);
        }

        // Force immediate post.
        forceServerPost();
    }

    @Override
    public boolean isTicketVisible()
    {
        // Reports false rather than failing when no ticket is attached.
        return (_ticket == null) ? false : _ticket.isVisible();
    }

    @Override
    public void applyTicketMetadata(GArray<GPrimitive> prims)
    {
        if (_ticket == null) return;
        // Each entry must carry pid, n and v fields. Entries are appended to the ticket in array
        // order.
        for (GPrimitive prim : prims)
        {
            long pid = prim.getLong(StringLookup.str("pid"));
            String name = prim.getString(StringLookup.str("n"));
            GPrimitive val = prim.get(StringLookup.str("v"));
            _ticket.appendData(pid, name, val);
        }
    }

    /*
     * Private methods.
     */

    private void forceServerPost()
    {
        if (_ticket == null) return;
        // The attached ticket must also implement GTicketPrivate, because this cast is unchecked.
        @SuppressWarnings("ConstantConditions") GBrirotoPrivate briroto
                = ((GTicketPrivate) _ticket).getBriroto();
        // A ticket with no owning Briroto instance cannot post, so the call is skipped.
        if (briroto == null) return;
        briroto.getServerPost().doPost();
    }

    /**
     * Holds one of the EnRouteConstants operation states: active, complete, or whatever setState
     * or merge supplies.
     */
    private int _state;
    private long _id;
    private long _taskId;
    private long _startTime;
    private String _ticketId;
    private String _inviteUrl;
    private String _inviteCode;
    /**
     * Set only through setTicket. Null means the ticket methods above are no-ops.
     */
    private GTicket _ticket;
}
