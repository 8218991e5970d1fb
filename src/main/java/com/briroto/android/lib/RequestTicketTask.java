package com.briroto.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Asks another card member for a ticket. It builds a ticket chain, posts the resulting invite code
 * to the card server, and attaches the ticket once it arrives. It also handles cancelling and
 * accepting a request.
 */
class RequestTicketTask extends CardTask
{
    /**
     * The checks run in this order. A missing self member or a matching declined request blocks
     * the request. A missing current ticket or underlying ticket allows it. Otherwise the new
     * ticket must be created strictly after the current one expires. Example: expire time 1000
     * with created time 1000 gives false, and created time 1001 gives true.
     */
    public static boolean canSendRequest(GCard card, GCardTicket ticket)
    {
        // If the card has no member for us, we cannot send requests.
        GCardMember selfMember = card.getSelfMember();
        if(selfMember == null)
        {
            return false;
        }

        // If the we previously declined a request from this participant that had
        // this ticket data, we cannot send them another of this same request.
        if(hasDeclinedInvite(card, selfMember, ticket))
        {
            return false;
        }

        // If no ticket is available, a request can be sent.
        GCardTicket currentTicket = selfMember.getTicket();
        if(currentTicket == null)
        {
            return true;
        }

        // If the underlying ticket is not available, a request can be sent.
        GTicket internal = currentTicket.getTicket();
        if(internal == null)
        {
            return true;
        }

        // We can only request a new ticket if it was created after our previous one expired.
        return (ticket.getCreatedTime() > internal.getExpireTime());
    }

    /**
     * The card must already have a self member, because it is cast here and used in start.
     */
    public RequestTicketTask(GBrirotoPrivate briroto, GCardPrivate card, GCardTicketPrivate cardTicket)
    {
        _briroto = briroto;
        _card = card;
        _selfMember = (GCardMemberPrivate) _card.getSelfMember();
        _cardTicket = cardTicket;
    }

    /**
     * The card id is set before the request is put on the member, so the member's request carries
     * it. The request is visible locally before any server round trip, and clearRequest backs it
     * out on failure.
     */
    public void start()
    {
        // Update the ticket with the card id
        _cardTicket.setCardId(_card.getId());

        // Set the request
        _selfMember.setRequest(_cardTicket);

        // Create the entire ticket chain and send the request
        createAndRequestTicket();
    }

    /**
     * The local request is cleared only after the server confirms the cancel, or on a failure
     * other than "invalid_access".
     */
    public void stop()
    {
        // Send a cancel request to the server
        CancelCallback callback = new CancelCallback(Helpers.<RequestTicketTask>wrapThis(this));
        CardActivityRequest request = new CardActivityRequest(callback, _card);
        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    /**
     * A successful accept needs no local change. Only "invalid_access" failures are acted on.
     */
    public void acceptRequest()
    {
        AcceptTicketRequest request = new AcceptTicketRequest(new InvalidAccessCallback(Helpers.<RequestTicketTask>wrapThis(this)),
                                                              _card,
                                                              _cardTicket);
        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    /*
     * Ticket invite resolution
     */

    public RequestTicketTask(GBrirotoPrivate briroto, GCardMemberPrivate self, GCardTicketPrivate cardTicket)
    {
        // This constructor leaves _card unset, so only resolveInvite may be used on an instance
        // built this way.
        _briroto = briroto;
        _selfMember = self;
        _cardTicket = cardTicket;
    }

    /**
     * An invite code that cannot be decoded yields no sink, and nothing is listened for. The
     * listener is registered on both the sink and the platform.
     */
    public void resolveInvite()
    {
        String code = _cardTicket.getInviteCode();
        GEventSink sink = _briroto.decodeInvite(code, 1);
        if(sink == null)
        {
            // Invalid code provided
            return;
        }

        // Create the arrival listener
        InviteArrivalListener listener = new InviteArrivalListener(Helpers.<RequestTicketTask>wrapThis(this), code);

        // Set up the ticket listener
        sink.addListener(listener);

        // Also listen for platform events
        _briroto.addListener(listener);
    }

    private void createAndRequestTicket()
    {
        // Add an invite for ourselves to the requested ticket
        GTicket internal = _cardTicket.getTicket();
        // An invite addressed to our own user id is added to the requested ticket before that
        // ticket is wrapped in the outer request invite.
        internal.addInvite(BrirotoFactory.createInvite(1, null, _briroto.getUserManagerPrivate().getSelf().getId()));

        // Create the destination invite that carries the requested ticket
        GInvite invite = BrirotoFactory.createInvite(6, null, null);
        invite.setRequestTicket(internal);

        // The outer ticket's only purpose is to carry the request invite. Its listener is added
        // before requestTicket so the outcome event cannot be missed.
        _ticket = BrirotoFactory.createTicket(0L, null, null);
        _ticket.addListener(new TicketRequestListener(Helpers.<RequestTicketTask>wrapThis(this)));
        _ticket.addInvite(invite);

        // Store the invite for posting
        _invite = invite;

        // Send the request; the listener handles the outcome
        _briroto.requestTicket(_ticket);
    }

    /**
     * Runs from the listener because the invite code only exists once the ticket request has
     * succeeded.
     */
    private void postInvite()
    {
        // Post the invite code and any other new data to the card server.
        _cardTicket.setInviteCode(_invite.getCode());
        PostInviteCodeRequest request = new PostInviteCodeRequest(new PostInviteCallback(Helpers.<RequestTicketTask>wrapThis(this)), _card, _cardTicket);
        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    private void clearRequest()
    {
        _selfMember.setRequest(null);
    }

    private void onTicketRequestFailed()
    {
        // Back out everything
        _invite.completeClientSideSend(false);
        clearRequest();
    }

    /**
     * Server data is parsed into the card ticket before the invite is handed back as sent.
     */
    private void onInviteSent(GPrimitive data)
    {
        // Accept any updates from the server
        CardDataParser.parseCardTicket(_cardTicket, data);

        // Send the invite back to the ticket engine
        _invite.completeClientSideSend(true);
    }

    private void onPostFailed()
    {
        // Back out everything
        _invite.completeClientSideSend(false);
        clearRequest();
    }

    /**
     * Waits for the requested ticket to arrive and matches it by invite code. It also clears the
     * request on a platform event.
     */
    private static class InviteArrivalListener implements GEventListener
    {
        public InviteArrivalListener(RequestTicketTask owner, String code)
        {
            _owner = owner;
            _inviteCode = code;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int eventType, int eventFlags, Object extra)
        {
            if(1 == eventType)
            {
                // Wait until we receive our ticket from the server.
                if((eventFlags & 0x200000) != 0)
                {
                    GUserTicket ut = (GUserTicket) extra;
                    String code = ut.getTicket().getCode();
                    // Tickets with any other code are ignored, and the listener stays registered
                    // for the next one.
                    if(!Helpers.safeEquals(code, _inviteCode))
                    {
                        return;
                    }

                    // Got it!  Attach the ticket.
                    _owner.attachTicket((GTicketPrivate) ut.getTicket());

                    // Remove ourselves as a listener
                    briroto.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
            }
            else if(2 == eventType)
            {
                if((eventFlags & 2) != 0)
                {
                    _owner.clearRequest();

                    // Remove ourselves as a listener
                    briroto.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
            }
        }

        /*
         * Private
         */

        private RequestTicketTask _owner;
        private String _inviteCode;
    }

    /**
     * The ticket is stored first, so listeners notified by the event can already read it.
     */
    private void attachTicket(GTicketPrivate ticket)
    {
        // Store the ticket on the card ticket
        _cardTicket.setTicket(ticket);

        // Dispatch an update to notify interested parties
        _selfMember.eventsOccurred(_briroto, 24,
                                             64, _selfMember);
    }

    private void onStopFailed()
    {
        clearRequest();
    }

    private GTicket _ticket;
    private GInvite _invite;
    private GCardMemberPrivate _selfMember;
    private GCardTicketPrivate _cardTicket;

    /**
     * Listens on the outer ticket for the request outcome. It removes itself after either outcome,
     * so each outcome is handled once.
     */
    private static class TicketRequestListener implements GEventListener
    {
        public TicketRequestListener(RequestTicketTask owner)
        {
            _owner = owner;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int eventType, int eventFlags, Object extra)
        {
            if(4 == eventType)
            {
                if((eventFlags & 0x20000) != 0)
                {
                    _owner.postInvite();

                    // We are done with the ticket, remove ourselves as a listener
                    _owner._ticket.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
                else if((eventFlags & 0x80000) != 0)
                {
                    _owner.onTicketRequestFailed();

                    // We are done with the ticket, remove ourselves as a listener
                    _owner._ticket.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
            }
        }

        private RequestTicketTask _owner;
    }

    /*
     * Request callbacks
     */

    private static class PostInviteCallback extends CardCallback<RequestTicketTask>
    {
        public PostInviteCallback(RequestTicketTask owner)
        {
            setTask(owner);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive payload)
        {
            _task.onInviteSent(payload);
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String error)
        {
            // "invalid_access" goes to the shared card task handling and does not back out the
            // invite. Any other error backs out both the invite and the request.
            if(error.equals("invalid_access"))
            {
                _task.handleInvalidAccess();
            }
            else
            {
                _task.onPostFailed();
            }
        }
    }

    private static class CancelCallback extends CardCallback<RequestTicketTask>
    {
        public CancelCallback(RequestTicketTask owner)
        {
            setTask(owner);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive payload)
        {
            _task.clearRequest();
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String error)
        {
            if(error.equals("invalid_access"))
            {
                _task.handleInvalidAccess();
            }
            else
            {
                _task.onStopFailed();
            }
        }
    }

    private static class InvalidAccessCallback extends CardCallback<RequestTicketTask>
    {
        public InvalidAccessCallback(RequestTicketTask owner)
        {
            setTask(owner);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive payload)
        {
            // Do nothing
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String error)
        {
            if(error.equals("invalid_access"))
            {
                _task.handleInvalidAccess();
            }
        }
    }

    /**
     * An empty member id or an empty invite code never matches. Every activity event is scanned. A
     * match needs the decline type, our member id, and the same invite code in the ticket parsed
     * from the event data. Events whose data does not parse as a ticket are skipped.
     */
    private static boolean hasDeclinedInvite(GCard card, GCardMember selfMember, GCardTicket ticket)
    {
        // Make sure we have a member identity to compare on the card
        String memberId = selfMember.getId();
        if(Helpers.isEmpty(memberId))
        {
            return false;
        }

        // Make sure the ticket in question has an invite code to compare on the card
        String inviteCode = ticket.getInviteCode();
        if(Helpers.isEmpty(inviteCode))
        {
            return false;
        }

        // Check each event in the activity list for a member request that was declined by
        // us (ourselves, the local member).
        String memberDeclineType = Helpers.staticString("member_declined_request");
        GArray<GCardEvent> events = card.getActivity().getEvents();
        int numEvents = events.length();
        for(int i = 0; i < numEvents; i++)
        {
            GCardEvent event = events.at(i);
            if(!Helpers.safeEquals(event.getType(), memberDeclineType))
            {
                continue;
            }

            if(!Helpers.safeEquals(event.getCardMemberId(), memberId))
            {
                continue;
            }

            // We found a declined request event... Now make sure it
            // is in regards to the ticket we want to request.
            GCardTicketPrivate declinedTicket = CardDataParser.toCardTicket(event.getData());
            if(declinedTicket == null)
            {
                continue;
            }

            if(Helpers.safeEquals(declinedTicket.getInviteCode(), inviteCode))
            {
                // Match!
                return true;
            }
        }

        return false;
    }
}
