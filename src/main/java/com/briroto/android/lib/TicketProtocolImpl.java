/*
 * Each request needs the instance that start stores and stop clears; after stop, public methods
 * send no request and now() gives 0. Field changes become rows from prepareProperty or a typed
 * prepare helper. These go through appendRow or appendRows to a TicketAppendDataEndpoint for the
 * ticket's id. Invite, ownership, expire, delete, merge, end-time and completed changes each post
 * their own task instead. Several calls may build no row at all, and appendRows then sends
 * nothing.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Turns ticket and invite changes into server requests. Ticket fields travel as property rows
 * through tickets/append_data; a cleared field is a row whose value is null. Requests that a user
 * waits for go out at once, data and completion rows are queued with the location posts.
 */
class TicketProtocolImpl implements GTicketProtocol
{
    /**
     * Sets nothing; every request is a no-op until start provides the instance.
     */
    public TicketProtocolImpl()
    {
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Each request method reads this at call time, so a start after stop works again.
        _briroto = briroto;
    }

    @Override
    public void stop()
    {
        _briroto = null;
    }

    /**
     * Invites and their views come with the ticket list, so this syncs the history: the first
     * time in full, later as a refresh.
     */
    @Override
    public void refreshInvites()
    {
        if (null == _briroto)
        {
            return;
        }
        // The history manager is cast to its private type to reach the sync calls.
        GHistoryManagerPrivate history = (GHistoryManagerPrivate)_briroto.getHistoryManager();
        // isSynced picks the mode: a first call does the full sync, later calls refresh.
        if (history.isSynced())
        {
            history.syncRefresh();
        }
        else
        {
            history.syncFresh();
        }
    }

    /**
     * Fetches the trail and properties of a sibling ticket through one of its invite codes and
     * merges them into it. The ticket belongs to the account's own user.
     */
    @Override
    public void refreshTicket(GTicketPrivate ticket, boolean persistent)
    {
        if (null == _briroto)
        {
            return;
        }
        // The ticket's own code wins; without one, the first non-empty invite code is stored on
        // the ticket and kept for later calls.
        if (Helpers.isEmpty(ticket.getCode()))
        {
            GArray<GInvite> invites = ticket.getInvites();
            for (int i = 0, count = invites.length(); i < count; ++i)
            {
                String code = invites.at(i).getCode();
                if (!Helpers.isEmpty(code))
                {
                    ticket.setCode(code);
                    break;
                }
            }
            // No code at all means nothing to fetch with, so no request is made.
            if (Helpers.isEmpty(ticket.getCode()))
            {
                return;
            }
        }
        // A history ticket is no standalone watched ticket, so a failed fetch must not take it
        // (and the own user) out of the user lists.
        ticket.setStandalone(false);
        // The merge task gets the own user, the ticket's owner, along with the persistent flag as
        // given.
        GUserPrivate self = (GUserPrivate)_briroto.getUserManager().getSelf();
        _briroto.getServerPost().invokeEndpoint(new TicketMergeTask(_briroto, self, ticket, persistent), true);
    }

    @Override
    public void addInvite(GTicketPrivate ticket, GInvitePrivate invite)
    {
        if (null == _briroto)
        {
            return;
        }
        // The request takes both the ticket and the invite; its outcome arrives as ticket events.
        _briroto.getServerPost().invokeEndpoint(new TicketInviteRequest(_briroto, ticket, invite), true);
    }

    @Override
    public void deleteInvite(GTicketPrivate ticket, GInvitePrivate invite)
    {
        if (null == _briroto)
        {
            return;
        }
        _briroto.getServerPost().invokeEndpoint(new InviteDeleteRequest(_briroto, ticket, invite), true);
    }

    /**
     * Reports the outcome of a client-side send (sent or failed).
     */
    @Override
    public void updateInvite(GInvitePrivate invite)
    {
        if (null == _briroto)
        {
            return;
        }
        _briroto.getServerPost().invokeEndpoint(new InviteStatusTask(_briroto, invite), true);
    }

    @Override
    public void setVisibility(GTicketPrivate ticket, GPrimitive visibility)
    {
        // No _briroto test is needed: while stopped, now() gives 0 and appendRows drops the row.
        appendRow(ticket, prepareProperty(now(), 0, Helpers.staticString("visibility"), visibility));
    }

    @Override
    public void expireTicket(GTicketPrivate ticket)
    {
        if (null == _briroto)
        {
            return;
        }
        // Expiry is a task of its own, not an append row.
        _briroto.getServerPost().invokeEndpoint(new TicketExpireTask(_briroto, ticket), true);
    }

    /**
     * Sends the expire time that a new duration gives (now plus the duration). It stays pending on
     * the ticket until the server has taken it.
     */
    @Override
    public void updateTicket(GTicketPrivate ticket)
    {
        if (null == _briroto)
        {
            return;
        }
        long now = now();
        // Example: at time 1000 with a raw duration of 600, end_time 1600 is both sent and kept
        // for confirmation.
        long endTime = now + ticket.getDurationRaw();
        GPrimitive rows = new Primitive(1);
        rows.put(prepareProperty(now, 0, Helpers.staticString("end_time"), new Primitive(endTime)));
        // The same endTime goes into the row and into the endpoint, so the confirmed value is the
        // one sent.
        _briroto.getServerPost().invokeEndpoint(new EndTimeEndpoint(_briroto, ticket, endTime, rows), true);
    }

    /**
     * An empty message or a null destination is left as it is.
     */
    @Override
    public void updateTicket(GTicketPrivate ticket, String message, GPlace destination)
    {
        long now = now();
        GPrimitive rows = new Primitive(1);
        // Without message and destination, rows stays empty and appendRows sends nothing.
        if (!Helpers.isEmpty(message))
        {
            rows.put(prepareMessageProperty(now, message));
        }
        if (null != destination)
        {
            rows.put(preparePlaceProperty(now, destination));
        }
        appendRows(ticket, rows);
    }

    @Override
    public void clearTicket(GTicket ticket, boolean clearMessage, boolean clearDestination)
    {
        long now = now();
        GPrimitive rows = new Primitive(1);
        if (clearMessage)
        {
            // An empty Primitive is the cleared value; with both flags false there is no row and
            // no request.
            rows.put(prepareProperty(now, 0, Helpers.staticString("message"), new Primitive()));
        }
        if (clearDestination)
        {
            rows.put(prepareProperty(now, 0, Helpers.staticString("destination"), new Primitive()));
        }
        appendRows(ticket, rows);
    }

    @Override
    public void appendData(GTicketPrivate ticket, long partnerId, String name, GPrimitive value)
    {
        // The only row builder here that passes a caller's partner id; all others send pid 0.
        appendRow(ticket, prepareProperty(now(), partnerId, name, value));
    }

    /**
     * Takes a sibling ticket over: set_ownership with no provider gives it to this device.
     */
    @Override
    public void ownTicket(GTicketPrivate ticket)
    {
        if (null == _briroto)
        {
            return;
        }
        // Posted right away, with no row and no body.
        _briroto.getServerPost().invokeEndpoint(new OwnTicketRequest(_briroto, ticket), true);
    }

    @Override
    public void handoffTicket(GTicketPrivate ticket)
    {
        if (null == _briroto)
        {
            return;
        }
        // Provider id and data are read from the ticket at call time, so they must be set on it
        // first.
        _briroto.getServerPost().invokeEndpoint(
            new TicketOwnershipTask(_briroto, ticket, ticket.getProviderId(), ticket.getProviderData()), true);
    }

    @Override
    public void deleteTicket(GTicketPrivate ticket)
    {
        if (null == _briroto)
        {
            return;
        }
        // Delete is its own task, not a row.
        _briroto.getServerPost().invokeEndpoint(new TicketDeleteTask(_briroto, ticket), true);
    }

    @Override
    public void updateTravelMode(GTicketPrivate ticket, GTravelMode travelMode)
    {
        long now = now();
        // A null mode clears the field with an empty value instead of sending a type.
        GPrimitive row = (null == travelMode)
            ? prepareProperty(now, 0, Helpers.staticString("travel_mode"), new Primitive())
            : prepareTravelModeProperty(now, travelMode);
        appendRow(ticket, row);
    }

    /**
     * A mask of 0 clears the eta or route, a positive mask sends it, a negative one leaves it out.
     */
    @Override
    public void updateTicketEta(GTicket ticket, int etaMask, long etaTime, long eta, int routeMask, GTrack route)
    {
        long now = now();
        GPrimitive rows = new Primitive(1);
        // Example: etaMask 1 and routeMask -1 send one eta row; both masks -1 send nothing.
        if (0 == etaMask)
        {
            rows.put(prepareProperty(now, 0, Helpers.staticString("eta"), new Primitive()));
        }
        else if (etaMask > 0)
        {
            rows.put(prepareEtaProperty(now, etaTime, eta));
        }
        if (0 == routeMask)
        {
            rows.put(prepareProperty(now, 0, Helpers.staticString("route"), new Primitive()));
        }
        else if ((routeMask > 0) && (null != route))
        {
            rows.put(prepareRouteProperty(now, route));
        }
        appendRows(ticket, rows);
    }

    /**
     * Queues the "completed" row; the ticket is marked completed once the server has it.
     */
    @Override
    public void appendCompleted(GTicketPrivate ticket)
    {
        if (null == _briroto)
        {
            return;
        }
        GPrimitive rows = new Primitive(1);
        // Built inline rather than via appendRow, since the row goes to TicketCompleteTask instead
        // of the plain append endpoint.
        rows.put(prepareProperty(now(), 0, Helpers.staticString("completed"), new Primitive(true)));
        _briroto.getServerPost().invokeEndpoint(new TicketCompleteTask(_briroto, ticket, rows), false);
    }

    @Override
    public GPrimitive prepareProperty(long time, long partnerId, String name, GPrimitive value)
    {
        // Wire keys are short: t carries time, pid partnerId, n name and v value, the same
        // {t,pid,n,v} shape the ticket reader takes in.
        GPrimitive row = new Primitive(2);
        row.put(Helpers.staticString("t"), time);
        row.put(Helpers.staticString("pid"), partnerId);
        row.put(Helpers.staticString("n"), name);
        row.put(Helpers.staticString("v"), value);
        return row;
    }

    @Override
    public GPrimitive prepareMessageProperty(long time, String message)
    {
        return prepareProperty(time, 0, Helpers.staticString("message"), new Primitive(message));
    }

    @Override
    public GPrimitive preparePlaceProperty(long time, GPlace place)
    {
        GPrimitive value = new Primitive(2);
        value.put(Helpers.staticString("lat"), place.getLatitude());
        value.put(Helpers.staticString("lng"), place.getLongitude());
        String name = place.getName();
        // lat and lng always go; name goes only when non-empty, so an unnamed place is a two-key
        // value.
        if (!Helpers.isEmpty(name))
        {
            value.put(Helpers.staticString("name"), name);
        }
        return prepareProperty(time, 0, Helpers.staticString("destination"), value);
    }

    @Override
    public GPrimitive prepareEtaProperty(long time, long etaTime, long eta)
    {
        GPrimitive value = new Primitive(2);
        // eta_ts is the caller's etaTime, while the row's t is the send time; the two may differ.
        value.put(Helpers.staticString("eta"), eta);
        value.put(Helpers.staticString("eta_ts"), etaTime);
        return prepareProperty(time, 0, Helpers.staticString("eta"), value);
    }

    @Override
    public GPrimitive prepareRouteProperty(long time, GTrack route)
    {
        GPrimitive value = new Primitive(2);
        // The route must be the private track type for this cast; source and distance are cast to
        // long, dropping any fraction.
        value.put(Helpers.staticString("src"), (long)((GTrackPrivate)route).getSource());
        value.put(Helpers.staticString("distance"), (long)route.getDistance());
        // Points travel as one encoded string from TrackStringCodec, not as an array.
        value.put(Helpers.staticString("points"), TrackStringCodec.encode(route));
        return prepareProperty(time, 0, Helpers.staticString("route"), value);
    }

    @Override
    public GPrimitive prepareTravelModeProperty(long time, GTravelMode travelMode)
    {
        GPrimitive value = new Primitive(2);
        // The type goes by name; settings are added only when the mode has them.
        value.put(Helpers.staticString("type"), TravelModeImpl.typeName(travelMode.getType()));
        GPrimitive settings = travelMode.getSettings();
        if (null != settings)
        {
            value.put(Helpers.staticString("settings"), settings);
        }
        return prepareProperty(time, 0, Helpers.staticString("travel_mode"), value);
    }

    //=========================================================================
    // Private

    private long now()
    {
        // Rows built while stopped carry time 0, but appendRows drops them then.
        return (null == _briroto) ? 0 : _briroto.getTime();
    }

    private void appendRow(GTicket ticket, GPrimitive row)
    {
        GPrimitive rows = new Primitive(1);
        rows.put(row);
        appendRows(ticket, rows);
    }

    private void appendRows(GTicket ticket, GPrimitive rows)
    {
        // Stops when stopped or when there is nothing to say, e.g. updateTicketEta with two
        // negative masks.
        if ((null == _briroto) || (0 == rows.size()))
        {
            return;
        }
        // The endpoint gets the ticket's id as it is now rather than the ticket itself.
        _briroto.getServerPost().invokeEndpoint(new TicketAppendDataEndpoint(_briroto, ticket.getId(), rows), false);
    }

    /**
     * Creates one invite of an own ticket (tickets/<id>/create_invite). The outcome is a ticket
     * event: 0x1000 code made but not delivered, 0x2000 sent, 0x10000 failed.
     */
    private static class TicketInviteRequest extends InviteSendRequest
    {
        public TicketInviteRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, GInvitePrivate invite)
        {
            _briroto = briroto;
            _ticket = ticket;
            _invite = invite;
            _eventSink = ticket;
            // Events go to the ticket itself under type 4, the type TicketDetector also reads from
            // tickets.
            _eventBase = 4;
            _unavailableEvent = 0x1000;
            _successEvent = 0x2000;
            _failureEvent = 0x10000;
            _text = invite.getMessage();
            // The id is copied once; appendBase builds the path from this copy.
            _ticketId = ticket.getId();

            // Called last, once every field of the request is set.
            prepare();
        }

        @Override
        public void appendBase(StringBuilder builder)
        {
            builder.append("tickets/");
            // E.g. id 42 gives "tickets/42/create_invite".
            builder.append(_ticketId);
            builder.append("/create_invite");
        }

        /**
         * Now that the invite has its code, the ticket's holder can index it.
         */
        @Override
        public void onComplete()
        {
            GTicketParent parent = _ticket.getParent();
            // A ticket without a parent skips the indexing.
            if (null != parent)
            {
                parent.inviteCreated(_ticket, _invite);
            }
        }

        private String _ticketId;
    }

    /**
     * Appends the new end time and, once the server has it, makes it the ticket's confirmed
     * expire time.
     */
    private static class EndTimeEndpoint extends TicketAppendDataEndpoint
    {
        public EndTimeEndpoint(GBrirotoPrivate briroto, GTicketPrivate ticket, long endTime, GPrimitive rows)
        {
            super(briroto, ticket.getId(), rows);
            _ticket = ticket;
            _endTime = endTime;
        }

        @Override
        public boolean process()
        {
            // On failure the expire time stays pending; the base result is returned either way.
            boolean ok = super.process();
            if (ok)
            {
                _ticket.setExpireTime(_endTime, true);
            }
            return ok;
        }

        private GTicketPrivate _ticket;
        private long _endTime;
    }

    /**
     * set_ownership without a body.
     */
    private static class OwnTicketRequest extends TicketOwnershipTask
    {
        public OwnTicketRequest(GBrirotoPrivate briroto, GTicketPrivate ticket)
        {
            // Null provider id and data are what give the ticket to this device.
            super(briroto, ticket, null, null);
        }

        @Override
        public String post()
        {
            // No body instead of the base class's.
            return null;
        }
    }

    /**
     * Null before start and after stop; every guard above tests it.
     */
    private GBrirotoPrivate _briroto;
}
