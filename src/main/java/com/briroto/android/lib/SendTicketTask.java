package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Shares a ticket with the card. It adds a destination invite, tags the ticket with the card id,
 * sends it, and posts the invite code to the card server. It also expires the ticket on stop and
 * resolves tickets already on a card.
 */
class SendTicketTask extends CardTask
{
    /**
     * The card must already have a self member, because it is cast here and used in start.
     */
    public SendTicketTask(GBrirotoPrivate briroto, GCardPrivate card, GCardTicketPrivate cardTicket)
    {
        _briroto = briroto;
        _card = card;
        _selfMember = (GCardMemberPrivate) _card.getSelfMember();
        _cardTicket = cardTicket;
    }

    /**
     * The member is given the ticket before sending, so it is visible locally at once. clearTicket
     * backs it out on failure.
     */
    public void start()
    {
        _ticket = _cardTicket.getTicket();

        // Update the ticket with the card id
        _cardTicket.setCardId(_card.getId());

        // Update our member with what we are sending
        _selfMember.setTicket(_cardTicket);

        // Send the data
        createAndSendInvite();
    }

    /**
     * _ticket is read again so that stop also works on an instance whose start never ran. The
     * local expire follows the server call, except on "invalid_access".
     */
    public void stop()
    {
        // Take the ticket to expire
        _ticket = _cardTicket.getTicket();

        // Send a cancel request for the ticket
        ExpireCallback callback = new ExpireCallback(Helpers.<SendTicketTask>wrapThis(this));
        CardTicketRequest request = new CardTicketRequest(callback, _card);
        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    /*
     * Ticket invite resolution
     */

    public SendTicketTask(GBrirotoPrivate briroto, GCardMemberPrivate self, GCardTicketPrivate cardTicket)
    {
        // This constructor leaves _card unset, so only resolve may be used on an instance built
        // this way.
        _briroto = briroto;
        _selfMember = self;
        _cardTicket = cardTicket;
    }

    /**
     * Tickets we created are looked up in history. Anyone else's ticket is found by invite code,
     * or waited for if it is not known yet.
     */
    public void resolve()
    {
        // Create the appropriate resolver based on who created this ticket
        if(_selfMember.isSelf())
        {
            resolveSelfTicket();
        }
        else
        {
            resolveInviteTicket();
        }
    }

    /**
     * A ticket missing from history is not attached, and no listener is set up for it.
     */
    private void resolveSelfTicket()
    {
        // Resolve from the history engine
        GTicketPrivate ticket = (GTicketPrivate) _briroto.getHistoryManager().findTicketByTicketId(_cardTicket.getTicketId());
        if(ticket != null)
        {
            attachTicket(ticket);
        }
    }

    private void resolveInviteTicket()
    {
        // Resolve from the ticket engine
        String code = _cardTicket.getInviteCode();
        GTicketPrivate ticket = (GTicketPrivate) _briroto.getUserManager().findTicketByInviteCode(code);
        if(ticket != null)
        {
            attachTicket(ticket);
            return;
        }

        // If we couldn't resolve from the ticket engine, then we need a listener to catch it arriving.
        GEventSink sink = _briroto.decodeInvite(code, 1);
        if(sink == null)
        {
            // Invalid code provided
            return;
        }

        // Create the arrival listener
        TicketArrivalListener listener = new TicketArrivalListener(Helpers.<SendTicketTask>wrapThis(this), code);

        // Set up the ticket listener
        sink.addListener(listener);

        // Also listen for platform events
        _briroto.addListener(listener);
    }

    private void attachTicket(GTicketPrivate ticket)
    {
        _cardTicket.setTicket(ticket);

        // Dispatch an update to notify interested parties
        _selfMember.eventsOccurred(_briroto, 24,
                                             4, _selfMember);
    }

    /**
     * The invite and the card id are added before sendTicket, so they travel with the ticket. The
     * listener and _invite are set before sending because the failure and completion paths read
     * them.
     */
    private void createAndSendInvite()
    {
        // Create the destination invite
        GInvitePrivate invite = (GInvitePrivate) BrirotoFactory.createInvite(6, null, null);
        invite.setReference(_cardTicket.getReference());

        // Append the destination invite to the path
        _ticket.addInvite(invite);

        // Append the card id as ticket data to link the ticket to this card.
        GPrimitive id = CoreFactory.createPrimitive(_card.getId());
        _ticket.appendData(0, Helpers.staticString("card_id"), id);

        // Store the ticket for posting
        _invite = invite;

        // Set listener that notifies the server of the ticket creation at the right time
        SendCompletionListener sendListener = new SendCompletionListener(Helpers.<SendTicketTask>wrapThis(this));
        _ticket.addListener(sendListener);

        // Send the ticket
        if(!_briroto.sendTicket(_ticket))
        {
            onSendFailed();
        }
    }

    /**
     * Runs from the completion listener because the ticket id and invite code only exist after the
     * send has completed.
     */
    private void postTicketInvite()
    {
        // Post the invite code and any other new data to the card server.
        _cardTicket.setTicketId(_ticket.getId());
        _cardTicket.setInviteCode(_invite.getCode());
        PostTicketInviteRequest request = new PostTicketInviteRequest(new PostTicketCallback(Helpers.<SendTicketTask>wrapThis(this)), _card, _cardTicket);
        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    private void clearTicket()
    {
        _selfMember.setTicket(null);
    }

    private void onSendFailed()
    {
        // Back out everything
        _invite.completeClientSideSend(false);
        clearTicket();
    }

    private void onInviteCreated(GPrimitive data)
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
        clearTicket();
    }

    /**
     * Waits for another member's ticket and matches it by invite code. It clears the member's
     * ticket on a platform event.
     */
    private static class TicketArrivalListener implements GEventListener
    {
        public TicketArrivalListener(SendTicketTask owner, String code)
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
                if((eventFlags & 0x100000) != 0)
                {
                    GUserTicket ut = (GUserTicket) extra;
                    String code = ut.getTicket().getCode();
                    // Tickets with any other code are ignored, and the listener stays registered.
                    if(!Helpers.safeEquals(code, _inviteCode))
                    {
                        return;
                    }

                    // Got it!  Mark the ticket as not standalone, link it to the
                    // card ticket's reference, view it and attach it.
                    GTicketPrivate internal = (GTicketPrivate) ut.getTicket();
                    internal.setStandalone(false);
                    internal.setReference(_owner._cardTicket.getReference());
                    briroto.viewTicket(ut);
                    _owner.attachTicket((GTicketPrivate) ut.getTicket());

                    // We are done listening, remove ourselves as a listener
                    briroto.removeListener(Helpers.<GEventListener>wrapThis(this));

                    // Send this right up, we do not want to wait to update our member
                    ((GBrirotoPrivate) briroto).getServerPost().doPost(5000);
                }
            }
            else if(2 == eventType)
            {
                if((eventFlags & 2) != 0)
                {
                    _owner.clearTicket();

                    // Remove ourselves as a listener
                    briroto.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
            }
        }

        /*
         * Private
         */

        private SendTicketTask _owner;
        private String _inviteCode;
    }

    private static class SendCompletionListener implements GEventListener
    {
        public SendCompletionListener(SendTicketTask owner)
        {
            _owner = owner;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int eventType, int eventFlags, Object extra)
        {
            if(4 == eventType)
            {
                // The failure flags are tested before the success flag, so an event carrying both
                // is treated as a failed send.
                if((eventFlags & 0x110000) != 0)
                {
                    _owner.onSendFailed();

                    // We are done with the ticket, remove ourselves as a listener
                    _owner._ticket.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
                else if((eventFlags & 0x1000) != 0)
                {
                    _owner.postTicketInvite();

                    // We are done listening, remove ourselves as a listener
                    _owner._ticket.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
            }
        }

        private SendTicketTask _owner;
    }

    private GTicket _ticket;
    private GInvite _invite;
    private GCardMemberPrivate _selfMember;
    private GCardTicketPrivate _cardTicket;

    /**
     * The ticket is expired locally on success and on any failure other than "invalid_access".
     */
    private static class ExpireCallback extends CardCallback<SendTicketTask>
    {
        public ExpireCallback(SendTicketTask owner)
        {
            setTask(owner);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive payload)
        {
            _task.expireTicket();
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
                _task.onExpireFailed();
            }
        }
    }

    private void onExpireFailed()
    {
        expireTicket();
    }

    private void expireTicket()
    {
        // When no ticket was ever set, there is nothing to expire and the call is a no-op.
        if(_ticket == null)
        {
            return;
        }

        _ticket.expire();
    }

    /*
     * Request callbacks
     */

    private static class PostTicketCallback extends CardCallback<SendTicketTask>
    {
        public PostTicketCallback(SendTicketTask owner)
        {
            setTask(owner);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive payload)
        {
            _task.onInviteCreated(payload);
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
                _task.onPostFailed();
            }
        }
    }
}
