package com.briroto.android.lib;

import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GCardMemberState;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Card member that stays inert until start(). Before then setters only store values; they fire no
 * events and issue no ticket or request work.
 */
class CardMemberImpl implements GCardMemberPrivate {
    public CardMemberImpl() {
        m_eventSink = new CommonSink(Helpers.staticString(EVENT_SINK_CONTEXT));
        m_state = new CardMemberStateImpl();
        m_deleting = false;
    }

    /**
     * A member with no member ID yet counts as self. Otherwise the answer comes from a lookup
     * through findOrCreateUserByUserId, and an unstarted member is never self.
     */
    @Override
    public boolean isSelf() {
        // No member ID yet. That
        // can mean we have a self reference here.
        if (Helpers.isEmpty(m_id)) {
            return true;
        }

        // Look up the user and check whether it is self.
        if (null == m_briroto) {
            return false;
        }

        GUser user = m_briroto.getUserManager().findOrCreateUserByUserId(m_userId);
        if (null == user) {
            return false;
        }

        return user.isSelf();
    }

    @Override
    public GCardMemberDescriptor getInviter() {
        return m_inviter;
    }

    @Override
    public String getInviteId() {
        return m_inviteId;
    }

    @Override
    public GCardTicket getTicket() {
        return m_ticket;
    }

    @Override
    public GCardTicket getRequest() {
        return m_request;
    }

    @Override
    public GCardMemberState getState() {
        return m_state;
    }

    @Override
    public long getCreatedTime() {
        return m_createdTime;
    }

    @Override
    public long getLastModifiedTime() {
        return m_lastModifiedTime;
    }

    @Override
    public String getId() {
        return m_id;
    }

    @Override
    public String getUserId() {
        return m_userId;
    }

    @Override
    public String getCardId() {
        return m_cardId;
    }

    @Override
    public void start(GBrirotoPrivate briroto) {
        m_briroto = briroto;
        m_state.start(briroto);

        GCardMember member = Helpers.wrapThis(this);
        // The state change event is wired before any ticket work, so state updates made during
        // processing can be dispatched.
        m_state.setStateChangedEvent(new CardEventNotifier(member, 24, 256, member));

        // Process the ticket and request if appropriate.
        processTicket();
        // Setters called before start() return before processing, so start() catches up on any
        // pending ticket or request here.
        processRequest();
    }

    /**
     * The ticket is expired first, while m_briroto is still set; expireTicket does nothing without
     * a context.
     */
    @Override
    public void stop() {
        // Expire the ticket.
        expireTicket();

        // Stop the state and listeners.
        m_state.stop();
        m_eventSink.removeAllListeners();

        // Clear everything out.
        m_ticket = null;
        m_request = null;
        // After stop, setters again only store values until the next start().
        m_briroto = null;
    }

    @Override
    public void setId(String id) {
        m_id = id;
    }

    @Override
    public void setUserId(String userId) {
        m_userId = userId;
    }

    @Override
    public void setCardId(String cardId) {
        m_cardId = cardId;
    }

    @Override
    public void setInviter(GCardMemberDescriptor inviter) {
        m_inviter = inviter;
    }

    @Override
    public void setInviteId(String inviteId) {
        m_inviteId = inviteId;
    }

    /**
     * Setting the same reference is a no-op. Switching between two tickets first clears the old
     * one, so listeners see type 2 (cleared) and then type 1 (set), and the old ticket is expired.
     */
    @Override
    public void setTicket(GCardTicketPrivate ticket) {
        // Make sure this is a different ticket reference being added.
        if (ticket == m_ticket) {
            return;
        }

        // If transitioning between tickets, blow away the current ticket first.
        if ((null != m_ticket) && (null != ticket)) {
            // The recursive call expires and clears the old ticket, so the expireTicket below
            // finds nothing to do.
            setTicket(null);
        }

        // Expire the retired ticket.
        expireTicket();

        // Set the new ticket.
        m_ticket = ticket;

        // Notify out a ticket state got updated.
        if(null == m_briroto) return;
        GCardMemberPrivate member = Helpers.wrapThis(this);
        if (null != m_ticket) {
            eventsOccurred(m_briroto,
                           24,
                           1,
                           member);
        } else {
            eventsOccurred(m_briroto,
                           24,
                           2,
                           member);
        }

        // A newly set ticket without an attached ticket object starts resolution right away.
        processTicket();
    }

    /**
     * Same pattern as setTicket, with event types 32 (cleared) and 16 (set), except that a
     * replaced request is never expired.
     */
    @Override
    public void setRequest(GCardTicketPrivate request) {
        // Make sure this is a different request being added.
        if (request == m_request) {
            return;
        }

        // If transitioning between request objects, blow away the current request first.
        if ((null != m_request) && (null != request)) {
            setRequest(null);
        }

        // Set the new request.
        m_request = request;

        // Notify out a request state got updated.
        if(null == m_briroto) return;
        GCardMemberPrivate member = Helpers.wrapThis(this);
        if (null != m_request) {
            eventsOccurred(m_briroto,
                           24,
                           16,
                           member);
        } else {
            eventsOccurred(m_briroto,
                           24,
                           32,
                           member);
        }

        // Issue the request.
        processRequest();
    }

    @Override
    public void setCreatedTime(long createdTime) {
        m_createdTime = createdTime;
    }

    @Override
    public void setLastModifiedTime(long lastModifiedTime) {
        m_lastModifiedTime = lastModifiedTime;
    }

    @Override
    public void setDeleting(boolean deleting) {
        m_deleting = deleting;
    }

    @Override
    public boolean isDeleting() {
        return m_deleting;
    }

    /**
     * Only a card ticket with no attached ticket object triggers resolution, so resolution is not
     * repeated once a ticket is attached.
     */
    private void processTicket() {
        // Make sure we have a card ticket without an attached ticket.
        if ((null == m_ticket) || (null != m_ticket.getTicket())) {
            return;
        }

        // Have a card ticket but no ticket object attached. Start the
        // work of fetching the ticket.
        GCardMemberPrivate member = Helpers.wrapThis(this);
        SendTicketTask task = new SendTicketTask(m_briroto, member, m_ticket);
        task.resolve();
    }

    /**
     * Self members never resolve requests, including members that have no ID yet.
     */
    private void processRequest() {
        // Requests are not processed for self.
        if (isSelf()) {
            return;
        }

        // Make sure we have a request without an attached ticket.
        if ((null == m_request) || (null != m_request.getTicket())) {
            return;
        }

        // Start the work of fetching the requested ticket.
        GCardMemberPrivate member = Helpers.wrapThis(this);
        RequestTicketTask task = new RequestTicketTask(m_briroto, member, m_request);
        task.resolveInvite();
    }

    /**
     * Expires only a self member's attached ticket that is still active, and only while the
     * context is started.
     */
    private void expireTicket() {
        // Verify that we have a briroto context.
        if (null == m_briroto) {
            return;
        }

        // If we're running during teardown of the briroto, don't bother.
        if (!m_briroto.isStarted()) {
            // Skipped during context teardown.
            return;
        }

        // Only self tickets are expired here.
        if (!isSelf()) {
            return;
        }

        // If there's no current ticket defined, move along. Nothing to do.
        if (null == m_ticket) {
            return;
        }

        // Verify the underlying ticket is still active before expiring it.
        GTicket ticket = m_ticket.getTicket();
        if ((null == ticket) || !ticket.isActive()) {
            return;
        }
        ticket.expire();
    }

    @Override
    public boolean addListener(GEventListener listener) {
        return m_eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener) {
        return m_eventSink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners() {
        return m_eventSink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int event, int type, Object object) {
        m_eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, event, type, object);
    }

    @Override
    public boolean hasContext(long type) {
        return m_eventSink.hasContext(type);
    }

    @Override
    public void associateContext(long type, Object context) {
        m_eventSink.associateContext(type, context);
    }

    @Override
    public Object getContext(long type) {
        return m_eventSink.getContext(type);
    }

    @Override
    public void clearContext(long type) {
        m_eventSink.clearContext(type);
    }

    @Override
    public Enumeration<Long> getContextKeys() {
        return m_eventSink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink parent) {
        m_eventSink.deriveContext(parent);
    }

    /**
     *  Event sink context corresponding to a member.
     */
    private static final String EVENT_SINK_CONTEXT = "CardMember";

    /**
     *  ID for this member.
     */
    private String m_id;

    /**
     *  User ID for the person associated with this member card.
     */
    private String m_userId;

    /**
     *  ID corresponding to the card this member belongs to.
     */
    private String m_cardId;

    /**
     *  Inviter.
     */
    private GCardMemberDescriptor m_inviter;

    /**
     *  Invite ID for this member.
     */
    private String m_inviteId;

    /**
     *  Time this member was created.
     */
    private long m_createdTime;

    /**
     *  Last time this member was modified.
     */
    private long m_lastModifiedTime;

    /**
     *  *Current* ticket associated with this member.
     */
    private GCardTicketPrivate m_ticket;

    /**
     *  *Current* ticket request associated with this member.
     */
    private GCardTicketPrivate m_request;

    /**
     *  Watches the state for the necessary events.
     */
    private GCardMemberStatePrivate m_state;

    /**
     *  Common event sink instance.
     */
    private CommonSink m_eventSink;

    /**
     *  Briroto context.
     */
    private GBrirotoPrivate m_briroto;

    /**
     *  Whether this member is currently being deleted.
     */
    private boolean m_deleting;
}
