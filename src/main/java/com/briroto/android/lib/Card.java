package com.briroto.android.lib;

import com.briroto.android.api.GCardActivity;
import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardMessages;
import com.briroto.android.api.GCardObject;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Card model holding members, invites, custom objects and an activity. Most public actions require
 * state 16 and start asynchronous tasks rather than changing the lists directly.
 */
class Card implements GCardPrivate
{
	// NOTE: A card may be used before it has been started, so _briroto may be null.

	/**
	 * Factory method to create local card
	 */
	public static GCardPrivate create(String typeId, String name)
	{
		// A card without a type id is not created, and the caller gets null.
		if (Helpers.isEmpty(typeId)) {
			return null;
		}

		// Create card
		GCardPrivate card = LibFactory.createCard();
		card.setTypeId(typeId);
		card.setName(name);

		// Add initial member
		card.addMember(LibFactory.createCardMember());

		// The returned card already holds one member, created before any owner is attached.
		return card;
	}

	/**
	 * Constructor
	 */
	public Card()
	{
	}

	/**
	 * Returns the card id.
	 *
	 * @return  The card id.
	 */
	public String getId()
	{
		return _id;
	}

	/**
	 * Returns the card type id.
	 *
	 * @return  The card type id.
	 */
	public String getTypeId()
	{
		return _typeId;
	}

	/**
	 * Returns the card name.
	 *
	 * @return  The card name.
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Returns the card's state.
	 *
	 * @return  The current card state.
	 */
	public int getState()
	{
		return _state;
	}

	/**
	 * Returns the card member that represents the local user.
	 *
	 * @return  The card member.
	 */
	public GCardMember getSelfMember()
	{
		return _selfMember;
	}

	/**
	 * Returns array of card members.
	 *
	 * @return  member array
	 */
	public GArray<GCardMember> getMembers()
	{
		return _members;
	}

	/**
	 * Find member by memberId (not userId)
	 */
	public GCardMember findMemberByMemberId(String memberId)
	{
		int count = _members.size();
		for (int i = 0; i < count; ++i) {
			GCardMember member = _members.elementAt(i);
			// Returns the first match in member order.
			if (Helpers.safeEquals(memberId, member.getId())) {
				return member;
			}
		}

		return null;
	}

	/**
	 * Find member by userId (not memberId)
	 */
	public GCardMember findMemberByUserId(String userId)
	{
		int count = _members.size();
		for (int i = 0; i < count; ++i) {
			GCardMember member = _members.elementAt(i);
			if (Helpers.safeEquals(userId, member.getUserId())) {
				return member;
			}
		}

		return null;
	}

	/**
	 * Find invite by inviteId (not the underlying invite ID)
	 */
	public GCardInvite findInviteByInviteId(String inviteId)
	{
		int count = _invites.size();
		for (int i = 0; i < count; ++i) {
			GCardInvite invite = _invites.elementAt(i);
			if (Helpers.safeEquals(inviteId, invite.getId())) {
				return invite;
			}
		}

		return null;
	}

	/**
	 * Returns array of card invites.
	 *
	 * @return  invite array
	 */
	public GArray<GCardInvite> getInvites()
	{
		return _invites;
	}

	/**
	 * Returns array of card objects.
	 *
	 * @return  object array
	 */
	public GArray<GCardObject> getObjects()
	{
		return _objects;
	}

	/**
	 * Find object by objectId
	 */
	public GCardObject findObjectByObjectId(String objectId)
	{
		int count = _objects.size();
		for (int i = 0; i < count; ++i) {
			GCardObject object = _objects.elementAt(i);
			if (Helpers.safeEquals(objectId, object.getId())) {
				return object;
			}
		}

		return null;
	}

	/**
	 * Returns an activity card sub-entity
	 *
	 * @return  GCardActivity
	 */
	public GCardActivity getActivity()
	{
		return _activity;
	}

	/**
	 * Returns messages object
	 *
	 * @return  messages object
	 */
	public GCardMessages getCardMessages()
	{
		// Returns null instead of failing when there is no activity.
		return (_activity != null) ? _activity.getCardMessages() : null;
	}

	/**
	 * Returns the time the card was initially created
	 *
	 * @return  Time card was created.
	 */
	public long getCreatedTime()
	{
		return _createdTime;
	}

	/**
	 * Returns the last time this object was modified.
	 *
	 * @return  Time resource was last modified.
	 */
	public long getLastModifiedTime()
	{
		return _lastModifiedTime;
	}

	/**
	 * Renames the card.
	 *
	 * @return true if request made, false otherwise
	 */
	public boolean updateName(String name)
	{
		// Validate we're in a state where this is allowed
		if ((_state != 1) &&
			(_state != 16))
		{
			// Renaming is allowed only in state 1, the initial state, or state 16.
			return false;
		}

		// Validate the new name
		if (Helpers.isEmpty(name) || Helpers.safeEquals(name, _name)) {
			// An empty name or the current name is rejected, so a true result always means the
			// name changed.
			return false;
		}

		// Do not allow renaming if there is no consent
		if ((null != _briroto) && !_briroto.getConsentManager().hasConsent()) {
			return false;
		}

		// Set to the new name
		setName(name);

		// Execute request
		if (null == _briroto) {
			// An unstarted card is renamed locally only: no request is sent and no consent check
			// applies, yet the call still returns true.
			return true;
		}
		new CardNameTask(_briroto, Helpers.wrapThis(this)).send();
		return true;
	}

	/**
	 * Starts sharing location on card using the given ticket.
	 * The share may be stopped later by calling stopSharing.
	 *
	 * @return  True if the sharing request was started.
	 */
	public boolean startSharing(GCardTicket ticket)
	{
		// Validate we're in a state where sharing is allowed
		if (_state != 16) {
			return false;
		}

		// Validate the ticket
		GCardTicketPrivate cardTicket = (GCardTicketPrivate) ticket;
		// The ticket must not already carry a card id and must wrap a GTicket. startRequesting
		// applies the same rule, while shouldReply requires the ticket to carry this card's id.
		if ((null == cardTicket) || (null != cardTicket.getCardId()) || (null == cardTicket.getTicket())) {
			return false;
		}

		// Check existing ticket state
		GCardTicketPrivate selfTicket = (GCardTicketPrivate) _selfMember.getTicket();
		if (null != selfTicket) {
			GTicket brirotoTicket = selfTicket.getTicket();
			// A self ticket whose GTicket state has none of the 0x50 bits set blocks a new share.
			// A self ticket with no GTicket does not block one.
			if ((null != brirotoTicket) && ((brirotoTicket.getState() & 0x50) == 0))	{
				return false;
			}
		}

		// Do not allow sharing if there is no consent
		if (!_briroto.getConsentManager().hasConsent()) {
			return false;
		}

		// Start sharing
		GCardPrivate card = Helpers.wrapThis(this);
		SendTicketTask request = new SendTicketTask(_briroto, card, cardTicket);
		request.start();
		return true;
	}

	/**
	 * Stops sharing location on card.
	 *
	 * @return  True if the stop request was started.
	 */
	public boolean stopSharing()
	{
		// Validate we're in a state where sharing is allowed
		if (_state != 16) {
			return false;
		}

		// Validate the _selfMember's ticket
		GCardTicketPrivate cardTicket = (GCardTicketPrivate) _selfMember.getTicket();
		if (null == cardTicket) {
			return false;
		}

		// Validate briroto ticket
		GTicket brirotoTicket = cardTicket.getTicket();
		// This is the same 0x50 test as in startSharing: stopping is refused while the GTicket
		// state has none of those bits. A missing GTicket lets the stop go ahead.
		if ((null != brirotoTicket) && ((brirotoTicket.getState() & 0x50) == 0)) {
			return false;
		}

		// Stop sharing
		GCardPrivate card = Helpers.wrapThis(this);
		SendTicketTask request = new SendTicketTask(_briroto, card, cardTicket);
		request.stop();
		return true;
	}

	/**
	 * Returns whether a reply should be sent for the given ticket.
	 */
	public boolean shouldReply(GCardTicket authorTicket)
	{
		// Validate we're in a state where this is allowed
		if (_state != 16) {
			return false;
		}

		// Validate the author's ticket
		if ((null == authorTicket) || !Helpers.safeEquals(_id, authorTicket.getCardId())) {
			return false;
		}

		// Verify if we should reply
		return RequestTicketTask.canSendRequest(Helpers.wrapThis(this), authorTicket);
	}

	/**
	 * Starts requesting on card using the given ticket.
	 * The request may be stopped later by calling stopRequesting.
	 *
	 * @return  True if the request was started.
	 */
	public boolean startRequesting(GCardTicket ticket)
	{
		// Validate we're in a state where this is allowed
		if (_state != 16) {
			return false;
		}

		// Validate the ticket
		GCardTicketPrivate cardTicket = (GCardTicketPrivate) ticket;
		if ((null == cardTicket) || (null != cardTicket.getCardId()) || (null == cardTicket.getTicket())) {
			return false;
		}

		// Start requesting
		GCardPrivate card = Helpers.wrapThis(this);
		RequestTicketTask request = new RequestTicketTask(_briroto, card, cardTicket);
		request.start();
		return true;
	}

	/**
	 * Stops the local user's outstanding request.
	 *
	 * @return  True if the stop request was started.
	 */
	public boolean stopRequesting()
	{
		// Validate we're in a state where this is allowed
		if (_state != 16) {
			return false;
		}

		// Check existing ticket to see if it has a request
		GCardTicketPrivate selfTicket = (GCardTicketPrivate) _selfMember.getRequest();
		if (null == selfTicket) {
			return false;
		}

		// Stop requesting
		GCardPrivate card = Helpers.wrapThis(this);
		RequestTicketTask request = new RequestTicketTask(_briroto, card, selfTicket);
		request.stop();
		return true;
	}

	/**
	 * Declines a request on this card.
	 *
	 * @return  True if the ticket belongs to this card and is
	 *          for requesting.
	 */
	public boolean declineRequest(GCardTicket requesterTicket)
	{
		// Validate we're in a state where this is allowed
		if (_state != 16) {
			return false;
		}

		// Validate the requester's ticket
		if (!Helpers.safeEquals(_id, requesterTicket.getCardId()) ||
		    (2 != requesterTicket.getAspect())) {
			// Only tickets on this card with aspect 2 are handled.
			return false;
		}

		// Decline the request
		GCardPrivate card = Helpers.wrapThis(this);
		RequestTicketTask request = new RequestTicketTask(_briroto, card, (GCardTicketPrivate) requesterTicket);
		request.acceptRequest();
		return true;
	}

	/**
	 * Add an invite and send it if the card is enabled
	 */
	public boolean sendCardInvite(GCardInvite invite)
	{
		// Validate we're in a state where this is allowed
		if ((_state != 1) &&
			(_state != 2) &&
			(_state != 4) &&
			(_state != 8) &&
			(_state != 16))
		{
			// Invites may be queued in states 1, 2, 4, 8 and 16. They are only sent right away
			// when the card is in state 16.
			return false;
		}

		// Validate the invite
		GInvite brirotoInvite = invite.getInvite();
		int type = brirotoInvite.getType();
		// Only these invite types can be attached to a card.
		if ((type != 1) &&
		    (type != 2) &&
		    (type != 3) &&
		    (type != 6) &&
		    (type != 9)) {
			return false;
		}
		// Only invites whose GInvite is still in state 0 are accepted.
		if (brirotoInvite.getState() != 0) {
			return false;
		}

		// Add it
		GCardInvitePrivate cardInvitePrivate = (GCardInvitePrivate) invite;
		// The invite is kept even when it cannot be sent yet. refresh() later starts a
		// CardInviteTask for every entry in _invites once the card is started, in state 16 and has
		// an id.
		addInvite(cardInvitePrivate);

		// Send invite
		if ((null != _briroto) && (16 == _state) && !Helpers.isEmpty(_id)) {
			new CardInviteTask(_briroto, Helpers.wrapThis(this), cardInvitePrivate).start();
		}

		return true;
	}

	/**
	 * Delete existing invite
	 */
	public boolean deleteCardInvite(GCardInvite invite)
	{
		// Validate we're in a state where this is allowed
		if (_state != 16) {
			return false;
		}

		// Validate the invite
		if ((null == invite) || Helpers.isEmpty(invite.getId()) || !Helpers.safeEquals(invite.getCardId(), _id)) {
			return false;
		}

		// Validate it has a briroto invite (and GInvite is in some other state)
		GInvite brirotoInvite = invite.getInvite();
		// A GInvite in state 5 cannot be deleted again.
		if ((null == brirotoInvite) || (5 == brirotoInvite.getState())) {
			return false;
		}

		// Send delete request
		new CardInviteDeleteTask(_briroto, Helpers.wrapThis(this), (GCardInvitePrivate) invite).start();
		return true;
	}

	/**
	 * Add the invitee as a confirmed member of the card.
	 */
	public boolean acceptCardRequest(GCardInvite invite)
	{
		// Validate we're in a state where this is allowed
		if (_state != 16) {
			return false;
		}

		// Validate the invite
		if ((null == invite) || (null == invite.getInvitee()) || (null == invite.getInvite())) {
			return false;
		}

		// Accept the request
		GCardPrivate card = Helpers.wrapThis(this);
		GCardInvitePrivate cardInvitePrivate = (GCardInvitePrivate) invite;
		new FetchInviteMemberTask(_briroto, card, cardInvitePrivate).start();
		return true;
	}

	/**
	 * Permanently delete an existing member of the card.
	 */
	public boolean deleteMember(GCardMember member)
	{
		// Validate member
		if (null == member) {
			return false;
		}

		// Make sure the member is on the card
		if (!_members.contains(member)) {
			return false;
		}

		// Make sure this request is not already in progress
		GCardMemberPrivate memberPrivate = (GCardMemberPrivate) member;
		// This prevents a second delete task for the same member while one is running.
		if (memberPrivate.isDeleting()) {
			return false;
		}

		// Make sure we're in the valid state
		if (_state != 16) {
			return false;
		}

		// Start deleting member
		GCardPrivate card = Helpers.wrapThis(this);
		new DeleteMemberTask(_briroto, card, memberPrivate).start();
		return true;
	}

	/**
	 * @return true if all events in the activity have been acknowledged, false otherwise
	 */
	public boolean isAcknowledged()
	{
		// With no self member there is nobody to have acknowledged, so this reports false.
		if (null == _selfMember) {
			return false;
		}

		// A card with no events is acknowledged as soon as a self member exists.
		GCardEvent event = _activity.getMostRecentEvent();
		if (null == event) {
			return true;
		}

		// The card counts as acknowledged when the self member's last acknowledge time is at or
		// after the newest event. For example, an acknowledge time of 1000 and an event created at
		// 1000 gives true.
		return (_selfMember.getState().getLastAcknowledgeTime() >= event.getCreatedTime());
	}

	/**
	 * Add any custom object to this card and send it.
	 */
	public void addObject(GCardObject object)
	{
		// Validate the object
		if (null == object) {
			return;
		}

		// Validate the object hasn't already been sent
		if (null != object.getId()) {
			// Only objects without an id are accepted, so an object that was already sent cannot
			// be added again.
			return;
		}

		// Validate we're in a state where this is allowed
		if (_state != 16) {
			return;
		}

		// Do not allow new objects if there is no consent
		if (!_briroto.getConsentManager().hasConsent()) {
			return;
		}

		// Start sending
		GCardObjectPrivate objectPrivate = (GCardObjectPrivate) object;
		// The object is added to the card, and listeners are notified, before the sender starts.
		addObjectInternal(objectPrivate);
		CardObjectSender sender = new CardObjectSender(_briroto, Helpers.wrapThis(this), objectPrivate);
		sender.start();
	}

	/**
	 * Removes the specified object from the card
	 */
	public void removeObject(GCardObject object)
	{
		// Validate the object
		if (null == object) {
			return;
		}

		// Validate we're in a state where this is allowed
		if (_state != 16) {
			return;
		}

		// Do not allow changes if there is no consent
		if (!_briroto.getConsentManager().hasConsent()) {
			return;
		}

		// Remove it
		GCardObjectPrivate objectPrivate = (GCardObjectPrivate) object;
		RemoveCardObjectTask removeTask = new RemoveCardObjectTask(_briroto, Helpers.wrapThis(this), objectPrivate);
		removeTask.start();
	}

	/**
	 * Generates an event of the given type with the given data.
	 */
	public boolean createEvent(String type, GPrimitive data)
	{
		// The same as the three-argument form, with no opaque value.
		return this.createEvent(type, data, null);
	}

	/**
	 * Generate an event of the given type containing the provided data.
	 *
	 * @return true if the request was started
	 */
	public boolean createEvent(String type, GPrimitive data, String opaque)
	{
		// Validate the type and data
		if ((data == null) || Helpers.isEmpty(type)) {
			return false;
		}

		// Validate we're in a state where this is allowed
		if (_state != 16) {
			return false;
		}

		// Do not allow new events if there is no consent
		if (!_briroto.getConsentManager().hasConsent()) {
			return false;
		}

		// Start sending event
		CardEventTask task = new CardEventTask(_briroto, Helpers.wrapThis(this), type, data, opaque);
		task.start();

		return true;
	}

	////////////////////////////////////////////////////////////////////////
	// NOTE: At this point, privileged > GPrivateEntity API begins.
	////////////////////////////////////////////////////////////////////////

	/**
	 * Get the Briroto that owns the card, or null if not started
	 */
	public GBrirotoPrivate getBriroto()
	{
		return _briroto;
	}

	/**
	 * Connects the Briroto owner object to this object.  This
	 * allows the card to notify the owner about card-related
	 * events.
	 */
	public void start(GBrirotoPrivate owner)
	{
		// Start Briroto
		_briroto = owner;

		// Pass on to members
		int count = _members.size();
	    // The order matters: members and activity get the owner first, and refresh() runs last
	    // because it returns early while _briroto is null.
	    for (int i = 0; i < count; ++i) {
			GCardMemberPrivate member = (GCardMemberPrivate) _members.elementAt(i);
			member.start(owner);
		}

		// Pass on to activity tracker
		_activity.start(_briroto);

		// Fire requests as appropriate
		refresh();
	}

	/**
	 * Disconnects the Briroto owner object from this object.
	 * The card will no longer notify the owner about card
	 * related events.
	 */
	public void stop()
	{
		// Stop all the members
		while (_members.size() > 0) {
			// Members are removed from the end because removeMember shrinks the vector. The loop
			// ends only once the vector is empty.
			int index = _members.size() - 1;
			GCardMemberPrivate member = (GCardMemberPrivate) _members.elementAt(index);
			removeMember(member);
		}

		// Stop all outstanding invites
		while (_invites.size() > 0) {
			int index = _invites.size() - 1;
			GCardInvitePrivate invite = (GCardInvitePrivate) _invites.elementAt(index);
			removeInvite(invite);
		}

		// Stop activity
		_activity.stop();

		// Remove all listeners
		_sink.removeAllListeners();

		// Disconnect
		_briroto = null;
	}

	/**
	 * Sets the invite code for this card
	 */
	public void setInviteCode(String inviteCode)
	{
		_inviteCode = inviteCode;
	}

	/**
	 * Gets the invite code associated with this card
	 */
	public String getInviteCode()
	{
		return _inviteCode;
	}

	/**
	 * Sets card id for object once created.
	 */
	public void setId(String id)
	{
		// Setting the same id again is a no-op, so members, invites and the activity are not
		// rewritten and refresh is not retried.
		if (Helpers.safeEquals(_id, id)) {
			return;
		}

		_id = id;
		_activity.setCardId(id);

		int count = _members.size();
		for (int i = 0; i < count; ++i) {
			GCardMemberPrivate member = (GCardMemberPrivate) _members.elementAt(i);
			member.setCardId(id);
		}

		count = _invites.size();
		for (int i = 0; i < count; ++i) {
			GCardInvitePrivate invite = (GCardInvitePrivate) _invites.elementAt(i);
			invite.setCardId(id);
		}

		// A null or empty id still propagates to members and invites, but triggers no refresh.
		if (!Helpers.isEmpty(_id)) {
			refresh();
		}
	}

	/**
	 * Set the card type id
	 */
	public void setTypeId(String typeId)
	{
		_typeId = typeId;
	}

	/**
	 * Sets card state.
	 */
	public void setState(int state)
	{
		if (state == _state) {
			return;
		}

		_state = state;

		// refresh() runs before listeners hear about the change, and only when entering state 16.
		// It does nothing until the card is started and has an id.
		if (16 == _state) {
			refresh();
		}

		if (null == _briroto) {
			return;
		}
		// The state-change event is only fired once the card is started.
		eventsOccurred(_briroto, 22, 1, Helpers.wrapThis(this));
	}

	/**
	 * Sets the card name.
	 */
	public void setName(String name)
	{
		if (Helpers.safeEquals(_name, name)) {
			return;
		}

		_name = name;

		if (null == _briroto) {
			return;
		}
		eventsOccurred(_briroto, 22, 8, Helpers.wrapThis(this));
	}

	/**
	 * Add a new card member
	 */
	public void addMember(GCardMemberPrivate member)
	{
		// Add it
		member.setCardId(_id);
		// The member takes the current card id, which may still be null. setId updates it later.
		_members.addElement(member);
		if (member.isSelf()) {
			// The self member is recorded even before start, so a local card built by create() can
			// already report its self member.
			_selfMember = member;
		}

		// Only start if we have Briroto
		if (null == _briroto) {
			return;
		}

		// Start member
		member.start(_briroto);
		if (member.isSelf()) {
			_selfMember = member;
		}

		// Notify listeners
		CardEventNotifier.notifyEvent(_briroto, Helpers.wrapThis(this), 22, 32, member);
	}

	/**
	 * Remove an existing card member
	 */
	public void removeMember(GCardMemberPrivate member)
	{
		// Remove it
		if (member.isSelf()) {
			// The self reference is cleared before the member is stopped and removed, so
			// getSelfMember never returns a removed member.
			_selfMember = null;
		}
		member.setCardId(null);
		member.stop();
		_members.removeElement(member);

		// Only notify if we have Briroto
		if (null == _briroto) {
			return;
		}

		// Notify listeners
		CardEventNotifier.notifyEvent(_briroto, Helpers.wrapThis(this), 22, 64, member);
	}

	/**
	 * Add a new invite
	 */
	public void addInvite(GCardInvitePrivate invite)
	{
		// Add it
		invite.setCardId(_id);
		_invites.addElement(invite);

		// Only notify if we have Briroto
		if (null == _briroto) {
			return;
		}

		// Notify listeners
		CardEventNotifier.notifyEvent(_briroto, Helpers.wrapThis(this), 22, 128, invite);
	}

	/**
	 * Remove an existing invite
	 */
	public void removeInvite(GCardInvitePrivate invite)
	{
		// Remove it
		invite.setCardId(null);
		_invites.removeElement(invite);

		// Only notify if we have Briroto
		if (null == _briroto) {
			return;
		}

		// Notify listeners
		CardEventNotifier.notifyEvent(_briroto, Helpers.wrapThis(this), 22, 256, invite);
	}

	/**
	 * Add any custom object to this card without sending it.
	 */
	public void addObjectInternal(GCardObjectPrivate object)
	{
		// Add it
		_objects.addElement(object);
		// The object is started with the current owner and card id. Either may be null here.
		object.start(_briroto, _id);

		// Notify listeners
		eventsOccurred(_briroto, 22, 512, object);
	}

	/**
	 * Remove any custom object from this card
	 */
	public void removeObjectInternal(GCardObjectPrivate object)
	{
		// Remove it
		_objects.removeElement(object);
		object.stop();

		// Notify listeners
		eventsOccurred(_briroto, 22, 1024, object);
	}

	/**
	 * Sets the created time of the card.
	 *
	 * @param when  Created time for card.
	 */
	public void setCreatedTime(long when)
	{
		_createdTime = when;
	}

	/**
	 * Sets the last modified time of the card.
	 *
	 * @param when  Last time card was modified.
	 */
	public void setLastModifiedTime(long when)
	{
		_lastModifiedTime = when;
	}

	/**
	 * Make any needed requests to fill out card state
	 */
	private void refresh()
	{
		// No need to double up
		if (_requested) {
			return;
		}

		// Only refresh started, enabled cards with an id
		if ((_briroto == null) ||
			(16 != _state) ||
			Helpers.isEmpty(_id))
		{
			return;
		}

		// Remember we've done this once
		_requested = true;

		// Start needed tasks
		GCardPrivate card = Helpers.wrapThis(this);
		CardRefresher refresher = new CardRefresher(_briroto, card, true, true, true);
		refresher.start();

		// Invites
		int count = _invites.size();
		for (int i = 0; i < count; ++i) {
			GCardInvitePrivate invite = (GCardInvitePrivate) _invites.at(i);
			CardInviteTask inviteTask = new CardInviteTask(_briroto, card, invite);
			inviteTask.start();
		}

		// Activity
		CardSync cardSync = new CardSync(_briroto, card);
		cardSync.refresh(1);
	}

	/**
	 * @see GPrivateEntity.addListener
	 */
	public boolean addListener(GEventListener listener)
	{
		return _sink.addListener(listener);
	}

	/**
	 * @see GPrivateEntity.removeListener
	 */
	public boolean removeListener(GEventListener listener)
	{
		return _sink.removeListener(listener);
	}

	/**
	 * @see GPrivateEntity.getListeners
	 */
	public GArray<GEventListener> getListeners()
	{
		return _sink.getListeners();
	}

	/**
	 * @see GPrivateEntity.eventsOccurred
	 */
	public void eventsOccurred(GBriroto briroto, int mask, int event, Object target)
	{
		_sink.eventsOccurred(Helpers.wrapThis(this), briroto, mask, event, target);
	}

	/**
	 * @see GContext.hasContext
	 */
	public boolean hasContext(long id)
	{
		return _sink.hasContext(id);
	}

	/**
	 * @see GContext.associateContext
	 */
	public void associateContext(long id, Object context)
	{
		_sink.associateContext(id, context);
	}

	/**
	 * @see GContext.getContext
	 */
	public Object getContext(long id)
	{
		return _sink.getContext(id);
	}

	/**
	 * @see GContext.clearContext
	 */
	public void clearContext(long id)
	{
		_sink.clearContext(id);
	}

	/**
	 * @see GContext.getContextKeys
	 */
	public Enumeration<Long> getContextKeys()
	{
		return _sink.getContextKeys();
	}

	/**
	 * @see GEventSink.deriveContext
	 */
	public void deriveContext(GEventSink parent)
	{
		_sink.deriveContext(parent);
	}

	////////////////////////////////////////////////////////////////////////
	// Private Variables
	////////////////////////////////////////////////////////////////////////

	private CommonSink _sink = new CommonSink(Helpers.staticString("Card"));
	/**
	 * Null before start() and after stop(). Several methods check for this before sending
	 * requests.
	 */
	private GBrirotoPrivate _briroto;
	private String _id;
	private String _typeId;
	private String _name;
	private String _inviteCode;
	/**
	 * A new card starts in state 1.
	 */
	private int _state = 1;
	private long _createdTime = 0;
	private long _lastModifiedTime = 0;
	private GVector<GCardMember> _members = new GVector<GCardMember>();
	private GVector<GCardInvite> _invites = new GVector<GCardInvite>();
	private GVector<GCardObject> _objects = new GVector<GCardObject>();
	private GCardActivityPrivate _activity = new CardActivity();
	private GCardMemberPrivate _selfMember;
	/**
	 * Guards refresh() so its tasks are started at most once.
	 */
	private boolean _requested = false;
}
