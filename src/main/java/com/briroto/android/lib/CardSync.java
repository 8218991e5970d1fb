package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

// synchronizes a card's events, members, invites and objects with the server
class CardSync extends CardTask
{
    /**
     * Fetches the most recent card events, regardless of any past data that is
     * stored.
     */
    public static final int FLAG_RECENT = (1 << 0);

    /**
     * Indicates when events are refetched, whether the old, stored events
     * should be cleared.
     */
    public static final int FLAG_CLEAR_EVENTS = (1 << 1);

    /**
     * Indicates whether the sync should be performed after fetching the events.
     */
    public static final int FLAG_APPLY_SYNC = (1 << 2);

    /**
     * Loads the card from a push-style message; if the body lacks "body", a card id or a known
     * card, _card stays null and refresh does nothing.
     */
    public CardSync(GBrirotoPrivate briroto, GPrimitive body)
    {
        _briroto = briroto;
        _cardManager = _briroto.getCardManagerPrivate();
        loadFromBody(body);
    }

    /**
     * No message body is kept here, so refresh always goes straight to an event fetch.
     */
    public CardSync(GBrirotoPrivate briroto, GCardPrivate card)
    {
        _briroto = briroto;
        _cardManager = _briroto.getCardManagerPrivate();
        _card = card;
        _activity = (GCardActivityPrivate)_card.getActivity();
    }

    ////////////////////////////////////////////////////////////////////////////
    // behavior
    ////////////////////////////////////////////////////////////////////////////

    public void refresh(int flags)
    {
        // no card, abort
        if (null == _card)
        {
            return;
        }

        // if we have special data, pass it to the card
        if (null != _body)
        {
            // A handled message replaces the event fetch entirely, even when the message turned
            // out to be unusable.
            if (handleCardMessage(_body))
            {
                return;
            }
        }

        fetchEvents(flags);
    }

    ////////////////////////////////////////////////////////////////////////////
    // message handling
    ////////////////////////////////////////////////////////////////////////////

    private void loadFromBody(GPrimitive body)
    {
        _body = body;

        // get the body
        GPrimitive primitive = body.get(Helpers.staticString("body"));
        if (null == primitive)
        {
            // no 'body'
            return;
        }

        // make sure we have a card id before anything else
        String cardId = primitive.getString(Helpers.staticString("card_id"));
        if (Helpers.isEmpty(cardId))
        {
            // no card id
            return;
        }

        // grab the sync type
        _type = primitive.getString(Helpers.staticString("type"));

        // find the associated card
        _card = (GCardPrivate)_cardManager.findCardByCardId(cardId);
        if (null == _card)
        {
            // card not found
            return;
        }

        // we need the activity for later
        _activity = (GCardActivityPrivate)_card.getActivity();
    }

    /**
     * Returns true when the message was consumed, which suppresses the event fetch in refresh;
     * false lets refresh fall back to fetching events.
     */
    private boolean handleCardMessage(GPrimitive body)
    {
        // validate the type
        if (Helpers.isEmpty(_type))
        {
            // no card sync type
            return false;
        }

        // only member state updates are handled directly
        if (_type.equals("member_state_updated"))
        {
            // updating the specific member
            GPrimitive content = body.get(Helpers.staticString("body"));
            // Returning true on a malformed message still counts it as handled, so no fetch is
            // issued for it.
            if (null == content)
            {
                // nothing to update with
                return true;
            }

            // grab the member id
            String targetId = content.getString(Helpers.staticString("member_id"));
            if (Helpers.isEmpty(targetId))
            {
                // member id is invalid
                return true;
            }

            // issue the request to get the specific member
            CardMemberRequest request = new CardMemberRequest(
                    new CardMemberCallback(Helpers.wrapThis(this), targetId, null), _card.getId(), targetId);
            // The callback gets a null sync state, so this request is not counted as pending and
            // never triggers ticket notifications.
            _briroto.getServerPost().invokeEndpoint(request, true, true);
            return true;
        }

        return false;
    }

    /**
     * Runs once per fetch; the flags that fetch was started with are read from _fetchFlags.
     */
    private void onEventsFetched(GPrimitive response)
    {
        // parse out the data
        GVector<GCardEvent> events = new GVector<GCardEvent>();
        CardDataParser.parseEvents(events, response);

        // handle clearing any old events
        if ((_fetchFlags & FLAG_CLEAR_EVENTS) != 0)
        {
            // Clearing must happen before addEvents so a full refetch replaces the stored events
            // instead of adding to them.
            _activity.clearEvents();
        }

        // add the events to the activity
        _activity.addEvents(events);
        // Marks progress so the next incremental fetch starts after the newest stored event.
        _activity.updateLatestSynced();

        // if we've fetched some events, we should sync data
        if ((_fetchFlags & FLAG_APPLY_SYNC) != 0)
        {
            // aggregate the events
            SyncState state = new SyncState();
            // Events are walked from last index to first, so for any id the event at the lower
            // index is applied last and is the one left in the keyed tables.
            for (int i = events.size() - 1; i >= 0; --i)
            {
                dispatchEvent(events.elementAt(i), state);
            }

            // apply the sync
            applySync(state);
        }

        // we're synchronized! don't forget to update our flags
        _activity.setSynced(true);
        // Fetching must be cleared before the check below, otherwise fetchEvents would see a fetch
        // in flight and only set needToFetch again.
        _activity.setFetching(false);

        // a fetch was requested while this one was running, so fetch again
        if (_activity.needToFetch())
        {
            _activity.setNeedToFetch(false);
            // The queued fetch is incremental and applies sync; it never clears the stored events.
            fetchEvents(FLAG_APPLY_SYNC);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // internal sync
    ////////////////////////////////////////////////////////////////////////////

    private void dispatchEvent(GCardEvent event, SyncState state)
    {
        // handle by type
        String type = event.getType();
        // Unknown event types fall through every branch and are ignored.
        if (type.equals("card_modified"))
        {
            state.cardModified = true;
        }
        else if (type.equals("member_added"))
        {
            collectMember(event, state);
        }
        else if (type.equals("member_removed"))
        {
            removeMember(event, state);
        }
        else if (type.equals("member_state_updated"))
        {
            collectMember(event, state);
        }
        else if (type.equals("invite_added"))
        {
            collectInvite(event, state);
        }
        else if (type.equals("invite_removed"))
        {
            removeInvite(event, state);
        }
        else if (type.equals("object_added"))
        {
            collectObject(event, state);
        }
        else if (type.equals("object_updated"))
        {
            collectObject(event, state);
        }
        else if (type.equals("object_removed"))
        {
            removeObject(event, state);
        }
        else if (type.equals("member_started_sharing"))
        {
            collectMember(event, state);
        }
        else if (type.equals("member_stopped_sharing"))
        {
            // no-op
        }
        else if (type.equals("member_started_requesting"))
        {
            collectMember(event, state);
        }
        else if (type.equals("member_stopped_requesting"))
        {
            clearMemberRequest(event, state);
        }
        else if (type.equals("member_declined_request"))
        {
            // Declined events are kept in order rather than by id and are only acted on once every
            // pending request has finished.
            state.declinedEvents.addElement(event);
        }
    }

    /**
     * A "member_id" in the event data wins over the event's own member id; the result may still be
     * null or empty.
     */
    private String resolveMemberId(GCardEvent event)
    {
        // events associated with a member usually encapsulate the member id in the
        // body; if this doesn't exist conveniently, look at the GCardEvent wrapped data
        String targetId = null;
        GPrimitive data = event.getData();
        if (null != data)
        {
            targetId = data.getString(Helpers.staticString("member_id"));
        }

        if (Helpers.isEmpty(targetId))
        {
            // use the event's associated member
            targetId = event.getCardMemberId();
        }

        return targetId;
    }

    /**
     * Added, state-updated, started-sharing and started-requesting events all land here, so only
     * one fetch per member is issued no matter how many such events it had.
     */
    private void collectMember(GCardEvent event, SyncState state)
    {
        // find the member we'll be syncing
        String targetId = resolveMemberId(event);
        if (Helpers.isEmpty(targetId))
        {
            // member id is invalid
            return;
        }

        // store it
        state.memberEvents.put(targetId, event);
    }

    /**
     * Unlike additions, removals take effect at once; any earlier collected event for the same
     * member is dropped so no fetch is issued for it.
     */
    private void removeMember(GCardEvent event, SyncState state)
    {
        // find the member we'll be syncing
        String targetId = resolveMemberId(event);
        if (Helpers.isEmpty(targetId))
        {
            return;
        }

        // erase it
        state.memberEvents.remove(targetId);
        GCardMemberPrivate member = (GCardMemberPrivate)_card.findMemberByMemberId(targetId);
        if (null != member)
        {
            // remove the member immediately
            _card.removeMember(member);
        }
    }

    /**
     * Acts on the local member immediately instead of deferring to the fetch stage; an unknown
     * member is ignored.
     */
    private void clearMemberRequest(GCardEvent event, SyncState state)
    {
        // find the member we'll be syncing
        String targetId = resolveMemberId(event);
        if (Helpers.isEmpty(targetId))
        {
            return;
        }

        // find in our current member list
        GCardMemberPrivate member = (GCardMemberPrivate)_card.findMemberByMemberId(targetId);
        if (null == member)
        {
            return;
        }

        // clear the ticket that was stored
        member.setRequest(null);
    }

    private void collectInvite(GCardEvent event, SyncState state)
    {
        // find the event data
        GPrimitive data = event.getData();
        if (null == data)
        {
            return;
        }

        // parse out the invite
        String inviteId = data.getString(Helpers.staticString("invite_id"));
        if (Helpers.isEmpty(inviteId))
        {
            return;
        }

        // store it
        state.inviteEvents.put(inviteId, event);
    }

    /**
     * Drops any collected event for this invite and removes the local copy immediately.
     */
    private void removeInvite(GCardEvent event, SyncState state)
    {
        // find the event data
        GPrimitive data = event.getData();
        if (null == data)
        {
            return;
        }

        // parse out the invite
        String inviteId = data.getString(Helpers.staticString("invite_id"));
        if (Helpers.isEmpty(inviteId))
        {
            return;
        }

        // erase it
        state.inviteEvents.remove(inviteId);
        GCardInvitePrivate invite = (GCardInvitePrivate)_card.findInviteByInviteId(inviteId);
        if (null == invite)
        {
            return;
        }

        // remove the invite immediately
        _card.removeInvite(invite);
    }

    private void collectObject(GCardEvent event, SyncState state)
    {
        // find the event data
        GPrimitive data = event.getData();
        if (null == data)
        {
            return;
        }

        // parse out the object
        String objectId = data.getString(Helpers.staticString("object_id"));
        if (Helpers.isEmpty(objectId))
        {
            return;
        }

        // store it
        state.objectEvents.put(objectId, event);
    }

    /**
     * Drops any collected event for this object and removes the local copy immediately.
     */
    private void removeObject(GCardEvent event, SyncState state)
    {
        // find the event data
        GPrimitive data = event.getData();
        if (null == data)
        {
            return;
        }

        // parse out the object
        String objectId = data.getString(Helpers.staticString("object_id"));
        if (Helpers.isEmpty(objectId))
        {
            return;
        }

        // erase it
        state.objectEvents.remove(objectId);
        GCardObjectPrivate object = (GCardObjectPrivate)_card.findObjectByObjectId(objectId);
        if (null == object)
        {
            return;
        }

        // remove the object immediately (locally: the server has removed it already)
        _card.removeObjectInternal(object);
    }

    ////////////////////////////////////////////////////////////////////////////
    // sync operation
    ////////////////////////////////////////////////////////////////////////////

    private void applySync(SyncState state)
    {
        // mark that we pend an additional operation
        beginPending(state);

        // The pending count raised above holds off notifyTicketRequests while requests are still
        // being issued; endPending at the end releases it.
        boolean refreshMembers = true;
        boolean refreshInvites = true;
        boolean refreshObjects = true;

        // to determine how to sync, compare the list of currently updated sync targets
        // against the totals currently in memory
        int memberEventCount = state.memberEvents.size();
        int inviteEventCount = state.inviteEvents.size();
        int objectEventCount = state.objectEvents.size();
        // Per-item requests are used only when fewer than a third of the items changed. For
        // example, 2 changed of 7 members gives 6 < 7, so members are fetched one by one; 3 of 9
        // gives 9 < 9, false, so a full refresh is used. An empty list always takes the full
        // refresh.
        if ((memberEventCount * 3) < _card.getMembers().length())
        {
            // initiate member sync
            refreshMembers = false;
            Enumeration<String> memberEnumeration = state.memberEvents.keys();
            while (memberEnumeration.hasMoreElements())
            {
                // grab the next user id
                String targetId = memberEnumeration.nextElement();

                // issue the request
                CardMemberRequest request = new CardMemberRequest(
                        new CardMemberCallback(Helpers.wrapThis(this), targetId, state), _card.getId(), targetId);
                // Member callbacks carry the sync state and add to its pending count, so
                // declined-request notifications wait for them.
                _briroto.getServerPost().invokeEndpoint(request, true, true);
            }
        }

        if ((inviteEventCount * 3) < _card.getInvites().length())
        {
            // initiate invite sync
            refreshInvites = false;
            Enumeration<String> inviteEnumeration = state.inviteEvents.keys();
            while (inviteEnumeration.hasMoreElements())
            {
                // grab the next invite id
                String targetId = inviteEnumeration.nextElement();

                // issue the request
                CardInviteRequest request = new CardInviteRequest(
                        new CardInviteCallback(Helpers.wrapThis(this), targetId), _card.getId(), targetId);
                // Invite callbacks carry no sync state, so these requests are not counted as
                // pending.
                _briroto.getServerPost().invokeEndpoint(request, true, true);
            }
        }

        if ((objectEventCount * 3) < _card.getObjects().length())
        {
            // initiate object sync
            refreshObjects = false;
            Enumeration<String> objectEnumeration = state.objectEvents.keys();
            while (objectEnumeration.hasMoreElements())
            {
                // grab the next object id
                String targetId = objectEnumeration.nextElement();

                // issue the request
                CardObjectRequest request = new CardObjectRequest(
                        new CardObjectCallback(Helpers.wrapThis(this), targetId), _card.getId(), targetId);
                // Object callbacks carry no sync state, so these requests are not counted as
                // pending.
                _briroto.getServerPost().invokeEndpoint(request, true, true);
            }
        }

        // if the card was modified or too many items changed, refresh the card
        if (state.cardModified || refreshMembers || refreshInvites || refreshObjects)
        {
            // sync the card manually
            CardRefresher refresher = new CardRefresher(_briroto, _card, refreshMembers, refreshInvites, refreshObjects);
            // The completion listener adds to the pending count on creation and releases it in
            // onRefreshed, so ticket notifications wait for the refresh.
            refresher.setListener(new CardSyncCompletion(Helpers.wrapThis(this), state));
            refresher.start();
        }

        // now complete
        endPending(state);
    }

    /**
     * Updates an existing member in place, or creates one; a new member is parsed before addMember
     * so it is complete when added.
     */
    private void syncMember(String memberId, GPrimitive response)
    {
        // add the member locally
        boolean added = false;
        GCardMemberPrivate member = (GCardMemberPrivate)_card.findMemberByMemberId(memberId);
        if (null == member)
        {
            // create new member
            member = LibFactory.createCardMember();
            added = true;
        }

        // update data from the message
        CardDataParser.parseMember(member, response);

        // dispatch event if new
        if (added)
        {
            _card.addMember(member);
        }
    }

    private void syncInvite(String inviteId, GPrimitive response)
    {
        // add the invite locally
        boolean added = false;
        GCardInvitePrivate invite = (GCardInvitePrivate)_card.findInviteByInviteId(inviteId);
        if (null == invite)
        {
            // create new invite
            invite = LibFactory.createCardInvite();
            added = true;
        }

        // update data from the message
        CardDataParser.parseInvite(invite, response);

        // dispatch event if new
        if (added)
        {
            _card.addInvite(invite);
        }
    }

    /**
     * A missing object is built from the response and then parsed like an existing one before
     * addObjectInternal (addObject would send it again, and ignores one that has an id).
     */
    private void syncObject(String objectId, GPrimitive response)
    {
        // add the object locally
        boolean added = false;
        GCardObjectPrivate object = (GCardObjectPrivate)_card.findObjectByObjectId(objectId);
        if (null == object)
        {
            // create new object
            object = CardDataParser.createObject(response);
            added = true;
        }

        // update data from the message
        CardDataParser.parseObject(object, response);

        // dispatch event if new
        if (added)
        {
            _card.addObjectInternal(object);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // members
    ////////////////////////////////////////////////////////////////////////////

    private GCardManagerPrivate _cardManager;
    private GCardActivityPrivate _activity;
    private String _type;
    /**
     * Flags of the fetch currently in flight; every fetchEvents call overwrites them.
     */
    private int _fetchFlags;
    private GPrimitive _body;

    ////////////////////////////////////////////////////////////////////////////
    // types
    ////////////////////////////////////////////////////////////////////////////

    private static class CardObjectRequest extends ApiEndpoint
    {
        /**
         * Builds "cards/{cardId}/objects/{objectId}", e.g. "cards/c1/objects/o7".
         */
        public CardObjectRequest(RequestCallback callback, String cardId, String objectId)
        {
            this.callback = callback;
            _cardId = cardId;
            _objectId = objectId;
        }

        @Override
        public int methodType()
        {
            return 1;
        }

        @Override
        public boolean url(StringBuilder url)
        {
            url.append("cards/");
            url.append(_cardId);
            url.append("/objects/");
            url.append(_objectId);
            return false;
        }

        private String _cardId;
        private String _objectId;
    }

    private static class CardInviteRequest extends ApiEndpoint
    {
        /**
         * Builds "cards/{cardId}/invites/{inviteId}".
         */
        public CardInviteRequest(RequestCallback callback, String cardId, String inviteId)
        {
            this.callback = callback;
            _cardId = cardId;
            _inviteId = inviteId;
        }

        @Override
        public int methodType()
        {
            return 1;
        }

        @Override
        public boolean url(StringBuilder url)
        {
            url.append("cards/");
            url.append(_cardId);
            url.append("/invites/");
            url.append(_inviteId);
            return false;
        }

        private String _cardId;
        private String _inviteId;
    }

    private static class CardMemberRequest extends ApiEndpoint
    {
        /**
         * Builds "cards/{cardId}/members/{memberId}".
         */
        public CardMemberRequest(RequestCallback callback, String cardId, String memberId)
        {
            this.callback = callback;
            _cardId = cardId;
            _memberId = memberId;
        }

        @Override
        public int methodType()
        {
            return 1;
        }

        @Override
        public boolean url(StringBuilder url)
        {
            url.append("cards/");
            url.append(_cardId);
            url.append("/members/");
            url.append(_memberId);
            return false;
        }

        private String _cardId;
        private String _memberId;
    }

    private static class CardEventsCallback extends CardCallback<CardSync>
    {
        public CardEventsCallback(CardSync task)
        {
            bind(task);
        }

        @Override
        public void onSuccess(ApiEndpoint request, GPrimitive response)
        {
            task.onEventsFetched(response);
        }

        @Override
        public void onError(ApiEndpoint request, String error)
        {
            // Every branch of this handler leaves the fetching state to the called task method.
            if (error.equals("invalid_access"))
            {
                task.handleInvalidAccess();
            }
            else if (error.equals("too_many_events"))
            {
                // fall back to a full refresh
                task.retryFullFetch();
            }
            else
            {
                // oops, unknown error
                task.resetFetchState();
            }
        }
    }

    private static class CardMemberCallback extends CardCallback<CardSync>
    {
        /**
         * Counts itself as pending on creation; both onSuccess and onError release it exactly
         * once. A null state makes both calls no-ops.
         */
        public CardMemberCallback(CardSync task, String memberId, SyncState state)
        {
            bind(task);
            _memberId = memberId;
            _syncState = state;

            task.beginPending(_syncState);
        }

        @Override
        public void onSuccess(ApiEndpoint request, GPrimitive response)
        {
            task.syncMember(_memberId, response);
            task.endPending(_syncState);
        }

        @Override
        public void onError(ApiEndpoint request, String error)
        {
            if (error.equals("invalid_access"))
            {
                task.handleInvalidAccess();
            }

            // Released on every error, so a failed member request never blocks ticket
            // notifications.
            task.endPending(_syncState);
        }

        private String _memberId;
        private SyncState _syncState;
    }

    private static class CardInviteCallback extends CardCallback<CardSync>
    {
        public CardInviteCallback(CardSync task, String inviteId)
        {
            bind(task);
            _inviteId = inviteId;
        }

        @Override
        public void onSuccess(ApiEndpoint request, GPrimitive response)
        {
            task.syncInvite(_inviteId, response);
        }

        @Override
        public void onError(ApiEndpoint request, String error)
        {
            if (error.equals("invalid_access"))
            {
                task.handleInvalidAccess();
            }
        }

        private String _inviteId;
    }

    private static class CardObjectCallback extends CardCallback<CardSync>
    {
        public CardObjectCallback(CardSync task, String objectId)
        {
            bind(task);
            _objectId = objectId;
        }

        @Override
        public void onSuccess(ApiEndpoint request, GPrimitive response)
        {
            task.syncObject(_objectId, response);
        }

        @Override
        public void onError(ApiEndpoint request, String error)
        {
            if (error.equals("invalid_access"))
            {
                task.handleInvalidAccess();
            }
        }

        private String _objectId;
    }

    private static class CardSyncCompletion implements CardRefresher.CardRefreshListener
    {
        private CardSync _owner;
        private SyncState _syncState;

        /**
         * Adds one pending count that onRefreshed releases.
         */
        public CardSyncCompletion(CardSync owner, SyncState syncState)
        {
            _owner = owner;
            _syncState = syncState;
            _owner.beginPending(_syncState);
        }

        @Override
        public void onRefreshed(GCardPrivate card)
        {
            _owner.endPending(_syncState);
        }
    }

    /**
     * Accumulates the outcome of one batch of events; the id-keyed tables keep one event per id,
     * and pendingRequests counts outstanding work before ticket notifications fire.
     */
    private static class SyncState implements GCommon
    {
        // data
        public boolean cardModified;
        public GHashtable<String, GCardEvent> memberEvents;
        public GHashtable<String, GCardEvent> inviteEvents;
        public GHashtable<String, GCardEvent> objectEvents;
        public GVector<GCardEvent> declinedEvents;
        public int pendingRequests;

        public SyncState()
        {
            cardModified = false;
            memberEvents = new GHashtable<String, GCardEvent>();
            inviteEvents = new GHashtable<String, GCardEvent>();
            objectEvents = new GHashtable<String, GCardEvent>();
            declinedEvents = new GVector<GCardEvent>();
            pendingRequests = 0;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // ticket handling
    ////////////////////////////////////////////////////////////////////////////

    private void notifyTicketRequests(SyncState state)
    {
        // for all ticket communications, apply an update
        int count = state.declinedEvents.size();
        // A declined event is dispatched only if its ticket parses, both the declining member and
        // the ticket's member exist, and the ticket member still holds a request with the same
        // invite code.
        for (int ii = 0; ii < count; ++ii)
        {
            // determine whether there's a request remaining that needs
            // to be cleared
            GCardEvent event = state.declinedEvents.elementAt(ii);
            GCardTicketPrivate ticket = CardDataParser.toCardTicket(event.getData());
            if (null == ticket)
            {
                // failed to parse, abort
                continue;
            }

            // ensure both users exist
            GCardMember member = _card.findMemberByMemberId(event.getCardMemberId());
            if (null == member)
            {
                // invalid target
                continue;
            }

            GCardMember other = _card.findMemberByMemberId(ticket.getCardMemberId());
            if (null == other)
            {
                // no ticket user
                continue;
            }

            // ensure we have a valid ticket
            GCardTicket request = other.getRequest();
            if (null == request)
            {
                // no associated request
                continue;
            }

            // compare against the ticket to ensure that it matches
            if (!Helpers.safeEquals(ticket.getInviteCode(), request.getInviteCode()))
            {
                // different ticket
                continue;
            }

            // we can dispatch an event for the declined request
            GCardMemberTicketPrivate details = LibFactory.createCardMemberTicket();
            details.setCardMember((GCardMemberPrivate)member);
            details.setCardTicket((GCardTicketPrivate)request);

            // dispatch!
            member.eventsOccurred(_briroto, 24, 128, details);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // interaction methods
    ////////////////////////////////////////////////////////////////////////////

    private void beginPending(SyncState state)
    {
        // A null state means the request is not part of a counted sync.
        if (null == state)
        {
            // no-op
            return;
        }

        // add one to the pending count
        state.pendingRequests += 1;
    }

    private void endPending(SyncState state)
    {
        if (null == state)
        {
            // no-op
            return;
        }

        // release a pending count
        state.pendingRequests -= 1;
        // Fires whenever the count returns to zero; the hold taken in applySync keeps this from
        // happening before all counted requests are issued.
        if (state.pendingRequests == 0)
        {
            // fire events for ticket changes
            notifyTicketRequests(state);
        }
    }

    /**
     * Fetching is cleared before fetchEvents is called, otherwise the new fetch would only be
     * queued behind the failed one.
     */
    private void retryFullFetch()
    {
        // no longer fetching
        _activity.setFetching(false);
        _activity.setNeedToFetch(false);

        // perform a manual card refresh
        CardRefresher refresher = new CardRefresher(_briroto, _card, true, true, true);
        // Full refresh of members, invites and objects; its result is not tied to any sync state.
        refresher.start();

        // fetch the recent events again, clearing the stored ones
        fetchEvents(FLAG_RECENT | FLAG_CLEAR_EVENTS);
    }

    private void resetFetchState()
    {
        // no longer fetching, and no need to fetch
        _activity.setFetching(false);
        _activity.setNeedToFetch(false);
    }

    private void fetchEvents(int flags)
    {
        // check to see if we're already fetching events. if we are, we'll set a flag indicating that we need to
        // fetch more events when we're done. if not, we'll proceed to fetch and set the isFetching flag.
        if (_activity.isFetching())
        {
            // Only one fetch runs per activity; later requests collapse into one follow-up fetch,
            // and the flags passed here are dropped.
            _activity.setNeedToFetch(true);
            return;
        }

        // set the sync flags
        _fetchFlags = flags;

        // mark that fetching is taking place
        _activity.setFetching(true);

        // load the endpoint
        String sort = Helpers.staticString("newest");
        String start = null;
        String end = null;
        long since = -1;
        long until = -1;
        long count = -1;
        // FLAG_RECENT ignores stored progress and asks for a fixed recent window.
        if ((_fetchFlags & CardSync.FLAG_RECENT) != 0)
        {
            // fetch the past 24 hours
            since = (_briroto.getTime() - (24 * 60 * 60 * 1000L));
            count = 128;
        }
        else
        {
            // fetch more recent data
            GCardEvent recentEvent = _activity.getLatestSynched();
            // With no synced event yet, start stays null and the fetch has no starting event id.
            if (null != recentEvent)
            {
                start = recentEvent.getId();
            }
        }

        // load the endpoint
        CardActivityEndpoint endpoint = new CardActivityEndpoint(
                new CardEventsCallback(Helpers.wrapThis(this)), _card, since, until, start, end, count, sort);

        // issue the request
        _briroto.getServerPost().invokeEndpoint(endpoint, true, true);
    }
}
