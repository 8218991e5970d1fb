/*
 * Fetches an invite by code from the API and applies the result. The constructor decodes the flags
 * into whether to request the properties path and whether to start tracking, and url builds the
 * query. InviteResponse parses the JSON and pushes a nested handler chosen by the type field.
 * process then branches on the parsed result. A ticket invite gets its code, state, location and
 * reference fixed up and is either raised as an event or added as a viewed ticket. A ticket
 * request is fixed up and raised as an event, and an invite_code error fires the sink's failure
 * event.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class InviteRequest extends ApiRequest
{
    private boolean                     fetchProperties;
    private boolean                     startTracking;
    private boolean                     trackTrimming;
    /**
     * Bit 1 selects the properties request and bit 2 starts tracking after viewing; other bits are
     * kept but not read here.
     */
    private int                         flags;
    private GEventSink                  eventSink;
    private GInvite                     invite;

    protected String                    inviteCode;
    protected int                       eventCategory;
    protected int                       successEvent;
    protected int                       failureEvent;
    /**
     * Set true by the constructor; when false and properties are not requested, url adds limit=0.
     */
    protected boolean                   unlimited;
    /**
     * When non-zero, url sends it as the next parameter; zero means no cursor is sent.
     */
    protected long                      trailCursor;
    protected GBrirotoPrivate           _briroto;
    protected InviteResponse            response;

    /**
     * Top-level JSON handler: it reads result at depth 1 and, at depth 2, hands the object to a
     * ticket-invite or ticket-request handler according to the type key, while also collecting
     * time and error fields.
     */
    protected static class InviteResponse extends JsonResponseHandler
    {
        public TicketResponseHandler ticketInvite;
        public InviteJsonHandler ticketRequest;

        @Override
        public boolean primitive(int depth, GJsonPrimitive primitive)
        {
            switch (depth)
            {
                case 1:
                    if (currentKey.equals("result"))
                    {
                        result = primitive.ownString(true);
                    }
                    break;
                case 2:
                    if (currentKey.equals("type"))
                    {
                        String type = primitive.getString(true);
                        if (type.equals("ticket_invite"))
                        {
                            ticketInvite = new TicketResponseHandler(handlerStack, depth);
                            handlerStack.pushHandler(ticketInvite);
                        }
                        else if (type.equals("ticket_request"))
                        {
                            ticketRequest = new InviteJsonHandler(handlerStack, depth);
                            handlerStack.pushHandler(ticketRequest);
                        }
                        else
                        {
                            // An unknown type leaves both nested handlers null and records an
                            // invite_code failure, which process reports through notifyFailure.
                            result = Helpers.staticString("failure");
                            error = Helpers.staticString("invite_code");
                        }
                    }
                    else if (currentKey.equals("time"))
                    {
                        _time = primitive.getLong();
                    }
                    else if (currentKey.equals("error"))
                    {
                        error = primitive.ownString(true);
                    }
                    else if (currentKey.equals("error_detail"))
                    {
                        errorDetail = primitive.ownString(true);
                    }
                    break;
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            // Closing the top-level object pops this handler off the stack.
            if (1 == depth)
            {
                handlerStack.popHandler();
            }
            return true;
        }
    }

    /**
     * Event ids default to category 2 with success 1 and failure 2, and the track-trimming setting
     * is read once here, so a later config change does not affect this request.
     */
    public InviteRequest(GBrirotoPrivate briroto, String code, GEventSink sink, int flags, GInvite invite)
    {
        _briroto = briroto;

        inviteCode = code;
        eventSink = sink;
        eventCategory = 2;
        successEvent = 1;
        failureEvent = 2;
        this.flags = flags;
        this.invite = invite;

        unlimited = true;
        fetchProperties = ((this.flags & 1) != 0);
        startTracking = ((this.flags & 2) != 0);
        trailCursor = 0;

        trackTrimming = _briroto.getConfigPrivate().isTrackTrimmingEnabled();

        response = new InviteResponse();
        responseHandler = response;
    }

    //---------------------------------------------------------------------
    // ApiRequest Events
    //---------------------------------------------------------------------

    @Override
    public boolean url(StringBuilder buf)
    {
        // Example: code abc with flags 1 and trimming on gives invites/abc/properties and returns
        // false; flags 0 with trimming off and cursor 5 gives invites/abc?next=5&full_trail=true
        // and returns true.
        buf.append("invites/");
        buf.append(inviteCode);

        // q stays true until a query parameter is written, so the first parameter gets '?' and
        // later ones '&'.
        boolean q = true;

        // The properties path ignores limit and cursor, but full_trail can still be appended.
        if (fetchProperties)
        {
            buf.append("/properties");
        }
        else
        {
            if (!unlimited)
            {
                buf.append("?limit=0");
                q = false;
            }

            if (0 != trailCursor)
            {
                buf.append((q) ? '?' : '&');
                buf.append("next=");
                buf.append(trailCursor);
                q = false;
            }
        }

        if (!trackTrimming)
        {
            buf.append((q) ? '?' : '&');
            buf.append("full_trail=true");
            q = false;
        }

        // The return value says whether any query parameter was appended.
        return !q;
    }

    @Override
    public boolean userAgent()
    {
        return true;
    }

    @Override
    public boolean process()
    {
        boolean success = false;
        // On ok, the success event goes out whenever a sink and a nonzero success id exist, even
        // when neither nested handler was created and success stays false.
        if (response.result.equals("ok"))
        {
            if (response.ticketInvite != null)
            {
                success = handleTicketInvite();
            }
            else if (response.ticketRequest != null)
            {
                success = handleTicketRequest();
            }
            if (eventSink != null && successEvent != 0)
            {
                eventSink.eventsOccurred(_briroto, eventCategory, successEvent, inviteCode);
            }
        }
        else if (response.error.equals("invite_code"))
        {
            success = notifyFailure();
        }
        else
        {
            // process returns false only for an invite_code error or for an ok response with
            // neither nested handler; every other error returns true.
            success = true;
        }
        return success;
    }

    @Override
    public void cancel()
    {
        // Replacing the parser discards any partial parse state, so later parsing starts from an
        // empty response with no nested handlers.
        response = new InviteResponse();
        responseHandler = response;
    }

    //---------------------------------------------------------------------
    // InviteRequest Methods
    //---------------------------------------------------------------------

    public GTicket getTicket()
    {
        // Precondition: the response was a ticket_invite, since ticketInvite is null otherwise.
        return response.ticketInvite.parsedTicket;
    }

    protected boolean handleTicketInvite()
    {
        GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();

        // Get user and ticket objects.
        GUserPrivate userPrivate = response.ticketInvite.user;
        GTicketPrivate ticketPrivate = response.ticketInvite.parsedTicket;

        // Set the most recent location.
        GTrackPrivate tracker = (GTrackPrivate)ticketPrivate.getTrack();
        // The user's location becomes the last raw point of the ticket's track; an empty track
        // leaves it unchanged.
        if (tracker.length() > 0)
        {
            userPrivate.setLocation(tracker.getLocationsRaw().getLast());
        }

        // Set the code and id for this ticket.
        ticketPrivate.setCode(inviteCode);
        // Code and id are both set to the invite code, so the ticket is identified by the code
        // used to fetch it.
        ticketPrivate.setId(inviteCode);

        // Set state.
        ticketPrivate.updateState(_briroto.getTime());

        // If this invite links to a ticket request, point its invites at this code and link it.
        GTicketPrivate req = response.ticketInvite.replyTicket;
        // A linked request ticket gets each of its invites pointed at this code before it is
        // attached.
        if (req != null)
        {
            applyInviteReference(req);
            ticketPrivate.setRequestTicket(req);
        }

        // Fix ticket reference if set in the invite.
        String ref = response.ticketInvite.reference;
        if (!Helpers.isEmpty(ref))
        {
            ticketPrivate.setReference(ref);
        }

        // Resolve user through the user manager.
        userPrivate = userManager.resolveUser(userPrivate);
        // If the user cannot be resolved, the ticket is dropped, but the call still reports
        // success.
        if (userPrivate == null)
        {
            return true;
        }
        UserTicketImpl uta = new UserTicketImpl(userPrivate, ticketPrivate, invite);
        // With properties requested, the ticket is announced by event instead of viewed, and its
        // next value is cleared first.
        if (fetchProperties)
        {
            // Clear the ticket next and raise an event rather than viewing the ticket.
            ticketPrivate.setNext(0);

            // Check for duplicate addition to the list.
            if (userPrivate.findTicketByInviteCode(inviteCode) != null)
            {
                // A user already holding a ticket with this code gets no second event.
                return true;
            }
            _briroto.eventsOccurred(_briroto, 1, 1048576, uta);
        }
        else
        {
            // Add this ticket to the consumer list.
            userManager.viewTicket(uta);

            // If requested, find the primary user object and start tracking.
            if (startTracking)
            {
                // Tracking starts on the user found by id through the manager, not on the parsed
                // copy; nothing happens when no user has that id.
                GUser user = userManager.findUserByUserId(userPrivate.getId());
                if (user != null)
                {
                    userManager.startTracking(user);
                }
            }
        }

        return true;
    }

    protected boolean handleTicketRequest()
    {
        GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();

        // Get user and ticket objects.
        GUserPrivate userPrivate = response.ticketRequest.user;
        GTicketPrivate ticketPrivate = response.ticketRequest.ticket;

        // Set the code for this ticket.
        ticketPrivate.setCode(inviteCode);

        // Fix ticket reference if set in the invite.
        String ref = response.ticketRequest.reference;
        if (!Helpers.isEmpty(ref))
        {
            ticketPrivate.setReference(ref);
        }

        // Apply fixes to the response ticket.
        applyInviteReference(ticketPrivate);

        // Resolve user through the user manager.
        userPrivate = userManager.resolveUser(userPrivate);

        // Notify listeners.
        UserTicketImpl uta = new UserTicketImpl(userPrivate, ticketPrivate, invite);
        // Unlike handleTicketInvite, this raises the event even if resolveUser returned null.
        _briroto.eventsOccurred(_briroto, 1, 2097152, uta);
        return true;
    }

    protected boolean notifyFailure()
    {
        if (eventSink != null)
        {
            eventSink.eventsOccurred(_briroto, eventCategory, failureEvent, inviteCode);
        }
        // Returns false so that process reports the failed lookup.
        return false;
    }

    protected void applyInviteReference(GTicketPrivate ticketPrivate)
    {
        // Set all invites of the ticket to reference this invite code.
        GArray<GInvite> invites = ticketPrivate.getInvites();
        // A ticket with no invites is left unchanged.
        int length = (invites != null) ? invites.length() : 0;
        for (int i = 0; i < length; ++i)
        {
            GInvitePrivate inv = (GInvitePrivate)invites.at(i);
            inv.setReference(inviteCode);
        }
    }
}
