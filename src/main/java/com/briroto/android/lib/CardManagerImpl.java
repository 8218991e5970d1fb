package com.briroto.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardMessage;
import com.briroto.android.api.GCardMessages;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GCardType;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 *  Implementation of GCardManagerPrivate.
 */
class CardManagerImpl implements GCardManagerPrivate {
    /**
     * Starts unsynced with empty card and card type lists. The briroto context stays null until
     * start(), and most methods treat a null context as not started.
     */
    public CardManagerImpl() {
        m_eventSink = new CommonSink(Helpers.staticString(EVENT_SINK_CONTEXT));
        m_cardTypes = new GVector<>();
        m_cards = new GVector<>();
        m_synced = false;
    }

    @Override
    public GArray<GCard> getCards() {
        // Returns the internal vector itself, not a copy, so callers see later additions and
        // removals.
        return m_cards;
    }

    /**
     * Never returns null. An unknown ID adds a new empty card type, so repeated lookups of the
     * same unknown ID return that one instance.
     */
    @Override
    public GCardType findCardTypeById(String cardTypeId) {
        // Scan for an existing card type with the target card type ID.
        GVector<GCardType> cardTypes = m_cardTypes;
        int numTypes = ((cardTypes == null) ? 0 : cardTypes.length());
        for (int i = 0; i < numTypes; ++i) {
            // If the card type matches, simply return that instance.
            GCardType type = m_cardTypes.elementAt(i);
            if (Helpers.safeEquals(type.getId(), cardTypeId)) {
                return type;
            }
        }

        // No card type found. Create a new empty entry and return it.
        GCardTypePrivate cardTypePriv = new CardTypeImpl();
        cardTypePriv.setId(cardTypeId);
        // The lookup grows the card type list as a side effect, so getCardTypes() will include
        // this placeholder.
        m_cardTypes.addElement(cardTypePriv);
        return cardTypePriv;
    }

    /**
     * With checkSelfOnly, only each card's self member is compared; otherwise every member of
     * every card is. The first match in card order wins, and an empty ticket ID returns null
     * without scanning.
     */
    @Override
    public GCardMember findCardMemberByTicketId(String ticketId, boolean checkSelfOnly) {
        // Run through all of the cards looking for a card with a member tied to the
        // target ticket ID. If found, return the member instance.
        if (Helpers.isEmpty(ticketId)) {
            return null;
        }

        int numCards = m_cards.size();
        for (int cardIndex = 0; cardIndex < numCards; ++cardIndex) {
            // If only looking for self, perform a quick self match now.
            GCard card = m_cards.elementAt(cardIndex);
            if (checkSelfOnly) {
                GCardMember member = card.getSelfMember();
                if (member != null) {
                    // Targeting a self member. If the ticket ID matches, return that member.
                    GCardTicket cardTicket = member.getTicket();
                    if ((cardTicket != null) && Helpers.safeEquals(ticketId, cardTicket.getTicketId())) {
                        return member;
                    }
                }
                // When only self members are wanted, this card's full member list is never
                // scanned.
                continue;
            }

            // Not targeting a self member. If the ticket ID matches with any member, return that member.
            GArray<GCardMember> members = card.getMembers();
            int numMembers = members.length();
            for (int memberIndex = 0; memberIndex < numMembers; ++memberIndex) {
                GCardMember member = members.at(memberIndex);
                GCardTicket cardTicket = member.getTicket();
                // Members without a card ticket cannot match.
                if (cardTicket == null) {
                    continue;
                }

                // Compare the card ticket's ticket ID.
                if (Helpers.safeEquals(ticketId, cardTicket.getTicketId())) {
                    return member;
                }
            }
        }

        return null;
    }

    @Override
    public GArray<GCardType> getCardTypes() {
        return m_cardTypes;
    }

    @Override
    public boolean createCard(GCard card) {
        // Without consent no card is created, even if the card itself is valid.
        if ((m_briroto != null) && !m_briroto.getConsentManager().hasConsent()) {
            return false;
        }

        // Try to create the card.
        if ((m_briroto == null) || (card == null) ||
            (1 != card.getState()) ||
            (!Helpers.isEmpty(card.getId())) ||
            (Helpers.isEmpty(m_briroto.getUserManager().getSelf().getId()))) {
            // Rejected when not started, when the card is null, when its state is not 1, when it
            // already has an ID, or when self has no user ID yet.
            return false;   // Bad card state.
        }

        // Capture the private reference. Implicitly checks the type.
        GCardPrivate cardPriv = (GCardPrivate)card;

        // Add this card to the collection of known cards and kick off the creation.
        if (!addCard(cardPriv)) {
            // addCard refuses a card that is already started under a context, so the create task
            // is issued at most once per card.
            return false;
        }
        // The card is already in the known set and the added event has gone out before the create
        // task starts.
        CardCreateTask task = new CardCreateTask(m_briroto, cardPriv);
        task.start();
        return true;
    }

    @Override
    public boolean joinCard(GCard card) {
        // Join the target card. Capture the private reference. Implicitly checks the type.
        GCardPrivate cardPriv = (GCardPrivate)card;
        // Joining requires state 4, a card ID and an invite code, plus a self user ID.
        if ((m_briroto == null) || (card == null) ||
            (4 != card.getState()) ||
            (Helpers.isEmpty(card.getId())) ||
            (Helpers.isEmpty(cardPriv.getInviteCode())) ||
            (Helpers.isEmpty(m_briroto.getUserManager().getSelf().getId()))) {
            return false;   // Bad card state.
        }

        // Add the self member.
        GCardMemberPrivate selfMember = LibFactory.createCardMember();
        // Added before addCard, which sets the self user ID on the card's self member.
        cardPriv.addMember(selfMember);

        // Add this card to the collection of known cards and kick off the join.
        if (!addCard(cardPriv)) {
            return false;
        }
        CardJoinTask task = new CardJoinTask(m_briroto, cardPriv);
        task.start();
        return true;
    }

    @Override
    public GCard findCardByCardId(String id) {
        if (Helpers.isEmpty(id)) {
            return null;
        }

        int numCards = m_cards.size();
        for (int i = 0; i < numCards; ++i) {
            GCard card = m_cards.elementAt(i);
            if (Helpers.safeEquals(card.getId(), id)) {
                return card;
            }
        }

        return null;
    }

    @Override
    public boolean isSynced() {
        return m_synced;
    }

    @Override
    public int startTracking(GCard card) {
        GCardPrivate cardPriv = (GCardPrivate)card;
        // Returns -1 when not started, for a null card, or for a card started under a different
        // context; otherwise the tracker's result.
        if ((m_briroto == null) || (card == null) || (m_briroto != cardPriv.getBriroto())) {
            return -1;
        }

        return m_tracker.startTracking(card);
    }

    @Override
    public int stopTracking(GCard card) {
        GCardPrivate cardPriv = (GCardPrivate)card;
        if ((m_briroto == null) || (card == null) || (m_briroto != cardPriv.getBriroto())) {
            return -1;
        }

        return m_tracker.stopTracking(card);
    }

    @Override
    public int getNumTrackers(GCard card) {
        if ((m_briroto == null) || (card == null)) {
            return -1;
        }

        return m_tracker.getNumTrackers(card);
    }

    @Override
    public Enumeration<GCard> getTracking() {
        if (m_briroto == null) {
            return null;
        }

        return m_tracker.getTracking();
    }

    @Override
    public boolean anyActiveTracked() {
        if (m_briroto == null) {
            return false;
        }

        return m_tracker.anyActiveTracked();
    }

    @Override
    public GBrirotoPrivate getBriroto() {
        return m_briroto;
    }

    @Override
    public void start(GBrirotoPrivate briroto) {
        // A second start, or a null context, is ignored; stop() must run before the manager can be
        // started again.
        if ((m_briroto != null) || (briroto == null)) {
            return;
        }

        m_briroto = briroto;
        // loadCardTypes and every task below read m_briroto, so the context must be assigned
        // first.
        loadCardTypes();
        m_ticketListener = new TicketListener(Helpers.wrapThis(this));
        m_briroto.addListener(m_ticketListener);
        m_userListener = new UserListener(Helpers.wrapThis(this));
        m_briroto.addListener(m_userListener);
        m_tracker = new CardTracker();
        m_tracker.start(m_briroto);
        CardsSyncTask task = new CardsSyncTask(m_briroto);
        task.start();

        // Check whether card polling is enabled.
        if (m_briroto.getConfigPrivate().isCardPollingEnabled()) {
            // Only created when polling is enabled, so m_trackingPoller may stay null for the
            // whole run.
            m_trackingPoller = new TrackingPoller();
            m_trackingPoller.start(m_briroto);
        }
    }

    @Override
    public void stop() {
        if (m_briroto == null) {
            return;
        }

        // Teardown runs while m_briroto is still set; it is cleared only at the end.
        m_tracker.stop();
        m_tracker = null;
        m_briroto.removeListener(m_ticketListener);
        m_ticketListener = null;
        m_briroto.removeListener(m_userListener);
        // The user listener is also registered on each user as users are added, so it must be
        // removed from every current user as well.
        GArray<GUser> users = m_briroto.getUserManager().getUsers();
        int numUsers = users.length();
        for (int i = 0; i < numUsers; ++i) {
            GUser user = users.at(i);
            user.removeListener(m_userListener);
        }
        m_userListener = null;
        // Removes from the tail so the index stays valid as removeCard shrinks the vector.
        // removeCard needs m_briroto to match each card's context, which is why the context is
        // cleared last.
        while (m_cards.length() > 0) {
            int lastIndex = m_cards.length() - 1;
            GCardPrivate card = (GCardPrivate)m_cards.elementAt(lastIndex);
            removeCard(card);
        }
        if (m_trackingPoller != null) {
            m_trackingPoller.stop();
            m_trackingPoller = null;
        }
        m_briroto = null;
    }

    @Override
    public void setActive(boolean active) {
        // Only activation does anything. This dereferences the context, so it must be called only
        // while started.
        if (active) {
            GConfigPrivate config = m_briroto.getConfigPrivate();
            // With polling on, the poller already refreshes every interval, so a single refresh on
            // resume happens only when polling is off.
            if (config.isCardRefreshEnabled() && !config.isCardPollingEnabled()) {
                // Active and refresh on app resume and polling disabled. Do one refresh now.
                TrackingPoller.refreshCards(m_briroto);
            }
        }
    }

    @Override
    public boolean isStarted() {
        return (m_briroto != null);
    }

    @Override
    public void setSynced(boolean success) {
        // There is no turning back.
        if (m_synced) {
            // One-shot: only the first call sends the event, and a later call with a different
            // result is ignored.
            return;
        }

        // Update the state and notify about the change.
        m_synced = true;
        // The event carries 8 on success and 16 on failure.
        int state = success ? 8 : 16;
        CardEventNotifier.notifyEvent(m_briroto, Helpers.wrapThis(this), 21, state, null);
    }

    /**
     * A card can be added only while started and only once: a card that already has a context is
     * rejected. The card must not be null.
     */
    @Override
    public boolean addCard(GCardPrivate card) {
        if ((m_briroto == null) || (null != card.getBriroto())) {
            return false;   // Already started. Cannot add twice.
        }

        // Start the card with our reference. We hold onto it while the card
        // exists in our known set.
        card.start(m_briroto);

        // Assign the self user ID to the self member.
        GCardMemberPrivate self = (GCardMemberPrivate)card.getSelfMember();
        // Cards without a self member are added without any user ID assignment.
        if (self != null) {
            self.setUserId(m_briroto.getUserManager().getSelf().getId());
        }

        // Add the card to our local set and send the added event.
        m_cards.addElement(card);
        // The card-created flag is set on every successful add, including joins.
        m_briroto.getConfigPrivate().setCardCreated(true);
        CardEventNotifier.notifyEvent(m_briroto, Helpers.wrapThis(this), 21, 2, card);
        return true;
    }

    /**
     * Only accepts cards started under this manager's context; any other card is left untouched
     * and false is returned.
     */
    @Override
    public boolean removeCard(GCardPrivate card) {
        // Check that the card exists in our hierarchy.
        if ((m_briroto == null) || (card.getBriroto() != m_briroto)) {
            return false;
        }

        // Stop the card and remove it from our known set.
        card.stop();
        // The card is stopped before removal, and the removed event is sent afterwards with the
        // card as payload.
        m_cards.removeElement(card);

        // Send the removed event.
        CardEventNotifier.notifyEvent(m_briroto, Helpers.wrapThis(this), 21, 4, card);
        return true;
    }

    @Override
    public void decodeInvite(GEventSink listener, String inviteCode, int mask, GInvite invite) {
        InviteDecodeTask task = new InviteDecodeTask(m_briroto, listener, inviteCode, mask, invite);
        task.start();
    }

    @Override
    public void handleCardsFeedNotification(GPrimitive details) {
        CardsFeedTask task = new CardsFeedTask(m_briroto, details);
        task.start();
    }

    @Override
    public void handleCardNotification(GPrimitive details) {
        CardSync sync = new CardSync(m_briroto, details);
        sync.refresh(4);
    }

    @Override
    public void handleCardTypesNotification() {
        requestCardTypes();
    }

    private void loadCardTypes() {
        FileStorageUnit storage = new FileStorageUnit();
        storage.start(m_briroto, null, Helpers.staticString(FILENAME_CARD_TYPES));
        GPrimitive prim = storage.load();
        // With no saved file, card types come from a sync task; otherwise the saved data is
        // processed directly and no sync is started here.
        if (prim == null) {
            requestCardTypes();
        } else {
            CardTypesSyncTask task = new CardTypesSyncTask(m_briroto);
            task.processCardTypes(prim);
        }
    }

    /**
     * Overwrites the same file that loadCardTypes reads on the next start.
     */
    @Override
    public void saveCardTypes(GPrimitive primitive) {
        FileStorageUnit storage = new FileStorageUnit();
        storage.start(m_briroto, null, Helpers.staticString(FILENAME_CARD_TYPES));
        storage.save(primitive);
    }

    /**
     *  Deletes the saved card type information for the specified user ID.
     *
     *  @param  directory Directory holding the saved files.
     *  @param  userId    ID of the user whose saved card types file is to be deleted.
     */
    public static void deleteSavedCardTypes(GDirectory directory, String userId) {
        // Uses the same base file name as loadCardTypes and saveCardTypes, combined with the given
        // user ID.
        String filename = FileStorageUnit.buildFileName(userId, Helpers.staticString(FILENAME_CARD_TYPES));
        directory.deleteFile(filename);
    }

    private void requestCardTypes() {
        CardTypesSyncTask task = new CardTypesSyncTask(m_briroto);
        task.start();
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
     *  Timer used while polling to ensure cards are refreshed periodically.
     */
    private static class TrackingPoller implements Runnable {
        /**
         *  Starts refreshing the cards with this timer.
         */
        public void start(GBrirotoPrivate briroto) {
            // Each run re-posts itself on the context's handler, so refreshes repeat every
            // TIMER_INTERVAL (10000 ms) until stop().
            m_briroto = briroto;
            scheduleNextRefresh();
        }

        /**
         *  Ends the refresh process and cleans up the associated objects.
         */
        public void stop() {
            if (m_briroto != null) {
                // Cancels the pending post. Clearing m_briroto also makes a run() that was already
                // dispatched return without refreshing or rescheduling.
                m_briroto.getHandler().cancel(Helpers.wrapThis(this));
                m_briroto = null;
            }
        }

        /**
         *  Schedules the next refresh based on the current interval.
         */
        private void scheduleNextRefresh() {
            if (m_briroto != null) {
                m_briroto.getHandler().postDelayed(Helpers.wrapThis(this), TIMER_INTERVAL);
            }
        }

        /**
         * Refreshes first and then schedules the next run, so the interval counts from this run
         * rather than from the previous schedule.
         */
        @Override
        public void run() {
            // Make sure the refresh is still supposed to run. If the poller
            // has been stopped we won't be bound to it anymore.
            if (null == m_briroto) {
                return;
            }

            // Kick off a refresh of all of the cards.
            refreshCards(m_briroto);

            // Schedule another update run.
            scheduleNextRefresh();
        }

        /**
         *  Refreshes the provided user context's cards.
         *
         *  @param  briroto User context to refresh cards for.
         */
        public static void refreshCards(GBrirotoPrivate briroto) {
            // Order a sync of the current set of cards.
            CardsSyncTask task = new CardsSyncTask(briroto);
            task.start();
            int syncType = 4;

            // Run through all cards and refresh them.
            GArray<GCard> cards = briroto.getCardManager().getCards();
            int numCards = cards.length();
            for (int i = 0; i < numCards; ++i) {
                GCardPrivate card = (GCardPrivate)cards.at(i);

                // Issue a refresh on the specified card.
                CardSync sync = new CardSync(briroto, card);
                sync.refresh(syncType);
            }
        }

        /**
         *  The active instance of user context being tracked.
         */
        private GBrirotoPrivate m_briroto;
    }

    /**
     *  Listens for ticket events to keep the tickets of card members up to date.
     */
    private static class TicketListener implements GEventListener {
        /**
         *  Creates a ticket listener which tracks changes to tickets on the briroto.
         *
         *  @param  manager Card manager whose members are updated.
         */
        public TicketListener(CardManagerImpl manager) {
            // Holds the manager directly so it can read m_synced and m_briroto and call
            // requestCardTypes.
            m_manager = manager;
        }

        /**
         * Only event 1 is handled. The masks are tested in order, so a type with several bits set
         * triggers only the first matching branch.
         */
        @Override
        public void eventsOccurred(GBriroto briroto, int event, int type, Object object) {
            // Ticket events.
            if (1 == event) {
                if ((type & 0x8000) != 0) {
                    attachTicket((GTicketPrivate)object);
                } else if ((type & 0x10000) != 0) {
                    // Clear ticket from card member.
                    clearSelfTicket((GTicket)object);
                } else if ((type & 4) != 0) {
                    // Resync card types once the manager is synced.
                    if (m_manager.m_synced) {
                        // Card types are not resynced until the manager's first sync has
                        // completed.
                        m_manager.requestCardTypes();
                    }
                }
            }
        }

        /**
         *  Attaches a ticket to a specific member.
         *
         *  @param  ticket  Ticket to be attached.
         */
        private void attachTicket(GTicketPrivate ticket) {
            // Scan for a member with a card ticket not attached to an actual
            // ticket. Fetch the ticket ID.
            String ticketId = ticket.getId();
            if (Helpers.isEmpty(ticketId)) {
                return;
            }

            // Attempt to find a self member with this ticket ID. If none is
            // found, cancel the work.
            GCardMemberPrivate member = (GCardMemberPrivate)m_manager.findCardMemberByTicketId(ticketId, true);
            if (null == member) {
                return;
            }

            // Make sure a card ticket exists.
            GCardTicketPrivate cardTicket = (GCardTicketPrivate)member.getTicket();
            if (null == cardTicket) {
                return;
            }

            // If a ticket is not already attached, attach now.
            if (null == cardTicket.getTicket()) {
                // An already attached ticket is never replaced. Only self members are searched,
                // and listeners get event 24 with type 4.
                cardTicket.setTicket(ticket);
                member.eventsOccurred(m_manager.m_briroto,
                                      24,
                                      4,
                                      member);
            }
        }

        /**
         *  Detaches the ticket from the self member of its card.
         */
        private void clearSelfTicket(GTicket ticket) {
            // Get the card ID and find the card.
            GPrimitive property = ticket.getProperty(0, Helpers.staticString("card_id"));
            // Tickets without a card_id property are ignored. A ticket is cleared only when it is
            // the very instance attached to the self member, compared by reference.
            if (null == property) {
                return;
            }
            GCard card = m_manager.findCardByCardId(property.getString());
            if (null == card) {
                return;
            }

            // Attempt to find the self member.
            GCardMemberPrivate member = (GCardMemberPrivate)card.getSelfMember();
            if (null == member) {
                return;
            }

            // Make sure a ticket is indeed attached.
            GCardTicket cardTicket = member.getTicket();
            if (null == cardTicket) {
                return;
            }

            // If the ticket instances don't match, we're not interested.
            if (ticket != cardTicket.getTicket()) {
                return;
            }

            // Clear the attached ticket.
            ((GCardTicketPrivate)cardTicket).setTicket(null);
        }

        /**
         *  Card manager whose members are updated.
         */
        private CardManagerImpl m_manager;
    }

    /**
     * Keeps message sender nicknames and avatars current. It is registered on the briroto for user
     * list events and on each added user for that user's changes.
     */
    private static class UserListener implements GEventListener {
        /**
         *  Creates a user listener which tracks changes to user display name and avatar.
         *
         *  @param  manager Card manager with messages to be updated.
         */
        public UserListener(CardManagerImpl manager) {
            m_manager = manager;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int event, int type, Object object) {
            // User list events.
            if (1 == event) {
                // Users added or removed gain or lose this listener. Only event 3 with bit 1 set
                // leads to a sender update.
                if ((type & 0x800) != 0) {
                    // Add listener to recently added user.
                    GUser user = (GUser) object;
                    user.addListener(Helpers.wrapThis(this));
                } else if ((type & 0x1000) != 0) {
                    // Remove listener from recently removed user.
                    GUser user = (GUser) object;
                    user.removeListener(Helpers.wrapThis(this));
                }
            } else if (3 == event) {
                if ((type & 1) != 0) {
                    updateSenderInfo((GUser) object);
                }
            }
        }

        /**
         *  Updates the nickname and avatar for each message sender.
         */
        private void updateSenderInfo(GUser user) {
            // Matches messages by sender user ID across every known card.
            String userId = user.getId();
            String nickname = user.getNickname();
            String avatarUrl = user.getAvatar().getUrl();
            GArray<GCard> cards = m_manager.getCards();
            int numCards = cards.length();
            for (int cardIndex = 0; cardIndex < numCards; ++cardIndex) {
                GCard card = cards.at(cardIndex);
                GCardMessages cardMessages = card.getCardMessages();
                GArray<GCardMessage> messages = cardMessages.getMessageList();
                int numMessages = messages.length();
                boolean updateCardMessages = false;
                for (int messageIndex = 0; messageIndex < numMessages; ++messageIndex) {
                    GCardMessagePrivate message = (GCardMessagePrivate) messages.at(messageIndex);
                    String senderId = message.getSenderUserId();
                    if (userId.equals(senderId)) {
                        message.setSenderNickname(nickname);
                        message.setSenderAvatarUrl(avatarUrl);
                        updateCardMessages = true;
                    }
                }
                // Each card's messages are notified at most once, and only if at least one message
                // matched.
                if (updateCardMessages) {
                    // Alert GCardMessages that the message data has been updated.
                    ((GCardMessagesPrivate) cardMessages).notifyMessageDataUpdated();
                }
            }
        }

        /**
         *  Card manager whose messages are updated.
         */
        private CardManagerImpl m_manager;
    }

    /**
     *  Interval between card refreshes while polling (10sec).
     */
    private static final int TIMER_INTERVAL = 10000;

    /**
     *  Event sink context corresponding to a card manager.
     */
    private static final String EVENT_SINK_CONTEXT = "CardManager";

    /**
     *  Filename for partial save of card types.
     */
    private static final String FILENAME_CARD_TYPES = "card_types_v2";

    /**
     *  Active card types.
     */
    private GVector<GCardType> m_cardTypes;

    /**
     *  Active set of cards.
     */
    private GVector<GCard> m_cards;

    /**
     *  Whether the card manager is synced.
     */
    private boolean m_synced;

    /**
     *  Card tracker instance.
     */
    private CardTracker m_tracker;

    /**
     *  Poller that periodically refreshes the cards.
     */
    private TrackingPoller m_trackingPoller;

    /**
     *  Listener attached to the tickets sub-system.
     */
    private TicketListener m_ticketListener;

    /**
     *  Listener attached to users.
     */
    private UserListener m_userListener;

    /**
     *  Primary briroto context.
     */
    private GBrirotoPrivate m_briroto;

    /**
     *  Common event sink instance.
     */
    private CommonSink m_eventSink;
}
