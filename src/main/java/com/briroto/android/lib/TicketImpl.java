package com.briroto.android.lib;

import com.briroto.android.api.GAppProfile;
import com.briroto.android.api.GC;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GMap;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class TicketImpl implements GTicketPrivate
{
    //=========================================================================
    // Public Methods

    public TicketImpl(boolean watching)
    {
        _watching = watching;
        _mine = true;
        _standalone = true;
        // State 1 is "none" in stateName. The expire mask below, 992, is 32|64|128|256|512:
        // expiring, expired, deleting, deleted and failed_to_create.
        _state = 1;
        _invites = new GVector<GInvite>();
        _startTime = 0;
        _expireTime = 0;
        _lastExpireTime = 0;
        _duration = 0;
        _track = new TrackImpl();
        _eta = 0;
        _etaTime = 0;
        _completed = false;
        _next = 0;
        // create a hash of data provided by various partners
        _properties = new GHashtable<Long, GHashtable<String, GDataRow>>();

        // Default post rate period of 120000 ms (two minutes), replaced from the config when
        // attached. It sets how long a view keeps the ticket counted as watched.
        _postRatePeriod = 120000;
        _watchingUntil = 0;
        _watchingState = false;

        // Mask of states in which the ticket can no longer be modified.
        _expireMask = 992;

        // Create internal event sink
        _eventSink = new CommonSink(Helpers.staticString("Ticket"));

        _requestNoReply = false;
    }

    //=========================================================================
    // GTicket

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public boolean isWatching()
    {
        return _watching;
    }

    @Override
    public boolean isMine()
    {
        return _mine;
    }

    @Override
    public boolean isSibling()
    {
        return !_mine;
    }

    @Override
    public GPrimitive getVisibility()
    {
        GPrimitive vis = getProperty(0, Helpers.staticString("visibility"));
        return (vis != null) ? vis.clone() : null;
    }

    @Override
    public boolean isVisible()
    {
        GPrimitive vis = getVisibility();
        // With no visibility property the ticket counts as visible.
        return (vis != null)
               ? Helpers.safeEquals(vis.getString(GC.TICKET_VISIBILITY_KEY_LOCATION()),
                       GC.TICKET_VISIBILITY_LOCATION_VISIBLE()) : true;
    }

    @Override
    public String getCode()
    {
        return _code;
    }

    @Override
    public String getReference()
    {
        return _reference;
    }

    @Override
    public int getState()
    {
        return _state;
    }

    @Override
    public GAppProfile getOwner()
    {
        return _owner;
    }

    @Override
    public String getProviderId()
    {
        return _providerId;
    }

    @Override
    public GPrimitive getProviderData()
    {
        return _providerData;
    }

    /**
     * When the parent is the history manager the ticket belongs to the local user. Any other
     * parent must be a GUser, or the cast fails.
     */
    @Override
    public GUser getUser()
    {
        GUser user = null;
        if (_briroto != null) {
            if (_parent == _briroto.getHistoryManager()) {
                user = _briroto.getUserManager().getSelf();
            } else {
                user = (GUser)_parent;
            }
        }
        return user;
    }

    /**
     * Active here means owned and in adding (2) or active (16).
     */
    @Override
    public boolean isActive()
    {
        return _mine && (_state & 0x12) != 0;
    }

    /**
     * Either marked completed, or expired for more than 120000 ms. Example: expire 10000 reads as
     * completed from 130001.
     */
    @Override
    public boolean isCompleted()
    {
        return _completed || (64 == _state && (_expireTime + 120000) < getTime());
    }

    @Override
    public GArray<GInvite> getInvites()
    {
        return _invites;
    }

    @Override
    public long getDuration()
    {
        // The span between the times wins once both are known. Example: start 1000 and expire
        // 61000 give 60000 whatever _duration holds.
        return (0 != _startTime && 0 != _expireTime)
               ? (_expireTime - _startTime)
               : _duration;
    }

    @Override
    public long getStartTime()
    {
        return _startTime;
    }

    @Override
    public long getExpireTime()
    {
        return _expireTime;
    }

    @Override
    public String getMessage()
    {
        return _message;
    }

    @Override
    public GPlace getDestination()
    {
        return _destination;
    }

    @Override
    public GTrack getTrack()
    {
        return _track;
    }

    @Override
    public void updateEta(long eta)
    {
        // Send off an Eta update
        int etaMask = (0 == eta) ? 0 : 1;
        long etaTime = getTime();
        // An eta of 0 maps to etaMask 0, which clears the stored ETA rather than storing zero.
        // routeMask -1 leaves the route as it is.
        updateEta(etaMask, etaTime, eta, -1, null);
    }

    @Override
    public long getEta()
    {
        // Take the etaTime into account when returning the eta
        // value to the application.
        long eta = _eta;
        // The stored ETA was measured at _etaTime, so the time elapsed since then is subtracted.
        // Example: eta 600000 stored at 1000 and read at 61000 returns 540000. The result can go
        // negative once the ETA has passed. While detached, the raw value is returned.
        if (null != _briroto && 0 != eta) {
            // Update the eta with the time offset.
            eta = eta - (_briroto.getTime() - _etaTime);
        }

        // Return the updated eta.
        return eta;
    }

    @Override
    public void updateRoute(GTrack route)
    {
        // Send off the route information as part of the ETA update
        int routeMask = (null == route) ? 0 : 1;
        // etaMask -1 leaves the stored ETA untouched and only the route changes.
        updateEta(-1, 0, 0, routeMask, route);
    }

    @Override
    public GTrack getRoute()
    {
        return _route;
    }

    @Override
    public GTravelMode getTravelMode()
    {
        return _travelMode;
    }

    //=========================================================================
    // GTicketPrivate
    @Override
    public long getEtaRaw()
    {
        return _eta;
    }

    @Override
    public long getEtaTs()
    {
        return _etaTime;
    }

    @Override
    public GInvite findInviteByCode(String code)
    {
        GInvite matched = null;
        if (Helpers.isEmpty(code) == false) {
            int count = _invites.size();
            for (int i = 0; i < count; ++i) {
                GInvite invite = _invites.elementAt(i);
                String inviteCode = invite.getCode();
                if (Helpers.isEmpty(inviteCode) == false) {
                    if (code.equals(inviteCode)) {
                        matched = invite;
                        break;
                    }
                }
            }
        }
        return matched;
    }

    @Override
    public GInvite findInviteByAddress(String address)
    {
        GInvite matched = null;
        if (Helpers.isEmpty(address) == false) {
            int count = _invites.size();
            for (int i = 0; i < count; ++i) {
                GInvite invite = _invites.elementAt(i);
                String addr = invite.getAddress();
                if (Helpers.isEmpty(addr) == false) {
                    if (address.equals(addr)) {
                        matched = invite;
                        break;
                    }
                }
            }
        }
        return matched;
    }

    @Override
    public GInvite findInviteByType(int type)
    {
        GInvite matched = null;
        int count = _invites.size();
        for (int i = 0; i < count; ++i) {
            GInvite invite = _invites.elementAt(i);
            if (invite.getType() == type) {
                matched = invite;
                break;
            }
        }
        return matched;
    }

    /**
     * The invite must be a GInvitePrivate. Types 4, 5, 9 and 10 may appear once each; type 6 has
     * no limit; types 8 and 11 share a single slot, 8 needing an address and 11 a subtype. Every
     * other type needs a non-empty address that no other invite on this ticket uses.
     */
    @Override
    public boolean canAddInvite(GInvite invite)
    {
        // If invite is invalid, or already associated with another ticket, return false
        if (_invites.contains(invite) || null != ((GInvitePrivate)invite).getBriroto()) {
            return false;
        }

        int type = invite.getType();
        switch (type) {
        case 4:
        case 5:
        case 9:
        case 10:
            // There can be at most one invite of each of these types per ticket
            if (null != findInviteByType(type))
                return false;
            break;
        case 6:
            // No restrictions for this type
            break;
        case 8:
        case 11:
            // At most one invite of either of these types
            if (null != findInviteByType(8) ||
                    null != findInviteByType(11)) {
                return false;
            }

            // Type 8 requires an address, type 11 a subtype
            if (((8 == type) && Helpers.isEmpty(invite.getAddress())) ||
                    ((11 == type) && Helpers.isEmpty(invite.getSubtype()))) {
                return false;
            }
            break;

        default:
            // Make sure we have an address.
            String address = invite.getAddress();
            if (Helpers.isEmpty(address) || (findInviteByAddress(address) != null)) {
                return false;
            }
            break;

        }

        // We're good
        return true;
    }

    /**
     * Only for own, non-watched tickets that have not expired. The invite is attached locally
     * first, then branded, and is sent to the server only once the ticket has an id. Before
     * attachment it just joins the list.
     */
    @Override
    public boolean addInvite(GInvite invite)
    {
        boolean added = false;

        // Check if we are allowed to add the invite
        if (_watching == false && _mine && 64 != _state && invite != null) {
            // Call canAddInvite 
            if (canAddInvite(invite)) {
                // Setting the briroto reference will allow us to easily get the invite
                // id later ..
                addInviteCore(invite);

                // Only need to contact the server if not null (i.e. if started)
                if (_briroto != null) {
                    // If we have a valid brand then apply it to this invite
                    invite.applyBrand(_briroto.getBrand());

                    // If we have an id, this ticket is real so we should send an add ..
                    if (!Helpers.isEmpty(_id)) {
                        _protocol.addInvite(Helpers.wrapThis(this), (GInvitePrivate)invite);
                    }
                }
                added = true;
            }
        }
        return added;
    }

    @Override
    public boolean deleteInvite(GInvite invite)
    {
        boolean deleted = false;

        // Check if we are allowed to delete the invite
        if (_watching == false && _mine && 64 != _state && invite != null) {
            // Make sure it is something we know about
            if (_invites.contains(invite)) {
                int inviteState = invite.getState();
                // Invites in states 5 and 6 cannot be deleted, and false is returned.
                if (5 != inviteState &&
                        6 != inviteState) {
                    if (7 == inviteState ||
                            9 == inviteState) {
                        // Invites in these states are removed right away.
                        removeInvite(invite, true);
                    } else if ((_briroto != null) && !Helpers.isEmpty(_id)) {
                        // An invite the server knows of is only removed locally once the server
                        // replies. Without a code the request cannot be made, and false is
                        // returned with the invite kept.
                        if (!Helpers.isEmpty(invite.getCode())) {
                            // If we have an id, this ticket is real and we need to remove the
                            // invite from the server
                            _protocol.deleteInvite(Helpers.wrapThis(this), (GInvitePrivate)invite);
                        } else {
                            // Invite code is empty, can't call delete invite.
                            return false;
                        }
                    } else {
                        // Without server communication, remove the invite locally.
                        removeInvite(invite, false);
                    }

                    // We're good
                    deleted = true;
                }
            }
        }
        return deleted;
    }

    @Override
    public boolean isSomeoneWatching()
    {
        // Someone is watching until the last view time plus the post rate period
        long now = (_correctedTime != null) ? _correctedTime.getTime() : 0;
        // While the corrected time source is unset (never attached, or watching), now is 0, so
        // this is true only if _watchingUntil is positive.
        return now < _watchingUntil;
    }



    @Override
    public void setRequestEndTime(long endTime)
    {
        // Make sure ticket isn't already in briroto or already has an id or code
        if (_briroto == null && (Helpers.isEmpty(_id) && Helpers.isEmpty(_code)))
        {
            _expireTime = endTime;
        }
    }

    @Override
    public void setRequestTicket(GTicket reqTicket)
    {
        _requestTicket = reqTicket;
    }

    @Override
    public GTicket getRequestTicket()
    {
        return _requestTicket;
    }

    @Override
    public void setRequestNoReply(boolean noReply)
    {
        // Make sure ticket isn't already in briroto or already has an id or code
        if (_briroto == null && (Helpers.isEmpty(_id) && Helpers.isEmpty(_code)))
        {
            _requestNoReply = noReply;
        }
    }

    @Override
    public boolean getRequestNoReply()
    {
        return _requestNoReply;
    }

    @Override
    public void setRequestScenario(String scenario)
    {
        // Make sure ticket isn't already in briroto or already has an id or code
        if (_briroto == null && (Helpers.isEmpty(_id) && Helpers.isEmpty(_code)))
        {
            _requestScenario = scenario;
        }
    }

    @Override
    public String getRequestScenario()
    {
        return _requestScenario;
    }

    /**
     * Only the location value is checked against the two known constants; the context value is
     * stored as given. Returns false when nothing changed, and then no event fires.
     */
    @Override
    public boolean setVisibility(String locationVisibility, String contextVisibility)
    {
        // Can't modify a watched or expired ticket
        if (_watching || (_state & _expireMask) != 0) {
            return false;
        }

        // Validate
        if (!Helpers.safeEquals(GC.TICKET_VISIBILITY_LOCATION_HIDDEN(), locationVisibility) &&
                !Helpers.safeEquals(GC.TICKET_VISIBILITY_LOCATION_VISIBLE(), locationVisibility)) {
            return false;
        }

        // Check if it changed
        GPrimitive vis = getVisibility();
        if (vis != null) {
            String loc_old = vis.getString(GC.TICKET_VISIBILITY_KEY_LOCATION());
            String ctx_old = vis.getString(GC.TICKET_VISIBILITY_KEY_CONTEXT());

            if (Helpers.safeEquals(loc_old, locationVisibility) &&
                    Helpers.safeEquals(ctx_old, contextVisibility)) {
                return false;
            }
        }

        // Generate new visibility info
        vis = new Primitive(2);
        vis.put(GC.TICKET_VISIBILITY_KEY_LOCATION(), locationVisibility);
        vis.put(GC.TICKET_VISIBILITY_KEY_CONTEXT(), contextVisibility);

        // Store it
        putProperty(0, Helpers.staticString("visibility"), vis);

        // If we aren't in briroto, that's OK
        if (_briroto == null) {
            return true;
        }

        // Notify the parent
        if (_parent != null) {
            _parent.orderChanged();
        }

        // If we're in briroto and have been added to server yet, send across
        if (getId() != null) {
            _protocol.setVisibility(Helpers.wrapThis(this), vis);
        }

        // Notify interested parties
        _briroto.startStopLocation();
        eventsOccurred(_briroto, 4, 8, Helpers.wrapThis(this));
        return true;
    }

    /**
     * duration -1 means unchanged, 0 expires the ticket now, and other negatives are refused. An
     * empty message and a null destination are treated as unchanged. Before attachment the
     * duration is stored unclamped and no expire time is set.
     */
    @Override
    public boolean modify(long duration, String message, GPlace destination)
    {
        // Can't modify a watched or expired ticket
        if (_watching || (_state & _expireMask) != 0) {
            return false;
        }
        int eventMask = 0;
        if (-1 != duration) {
            // Cannot update to a negative value
            if (0 > duration) {
                return false;
            }
            eventMask |= 16;
            _duration = duration;
        }
        if (Helpers.isEmpty(message) == false) {
            eventMask |= 0x20;
            _message = message;
        }
        if (destination != null) {
            eventMask |= 0x40;
            setDestination(destination);
        }
        // Nothing else to do when not in Briroto
        if (_briroto == null) {
            return true;
        }

        // Convenience to get access to "this"
        GTicketPrivate tp = Helpers.wrapThis(this);

        // Process duration change
        if (-1 != duration) {
            // If duration is zero, the ticket is about to expire
            if (0 == duration) {
                logTruncated(tp);
            }
            // Clamp to the configured maximum ticket duration.
            _duration = Math.min(_duration, _briroto.getConfig().getMaximumTicketDuration());
            // The new expire time is only pending (fullRecalc false), so the ticket may pass
            // through the expiring window before the expire time is confirmed.
            setExpireTime(_briroto.getTime() + _duration, false);
        }

        // Changing the destination necessitates clearing the Eta/Route infomration
        if (null != destination && 2 == _briroto.getEtaMode()) {
            eventMask |= 0x300;
            setEta(0, 0);
            setRoute(null);
        }

        // Update server
        if (!Helpers.isEmpty(_id)) {
            // An expiring modify sends expireTicket and a duration change sends updateTicket, both
            // before the general update that carries the message and destination.
            if (0 == duration) {
                _protocol.expireTicket(tp);
            } else if (-1 != duration) {
                _protocol.updateTicket(tp);
            }

            // Always send across a ticket update.
            _protocol.updateTicket(tp, message, destination);
        }
        // Notify listeners of the changes.
        if (eventMask != 0) {
            eventsOccurred(_briroto, 4, eventMask, tp);
            _briroto.eventsOccurred(_briroto, 1, 131072, tp);
        }

        return true;
    }

    /**
     * Adds duration to the time remaining. Example with an id: start 1000, expire 61000, _duration
     * 60000 and now 31000 give 30000 remaining; extending by 60000 calls modify(90000), which sets
     * expiry to 121000. If _duration no longer matches the start-to-expire span, the full
     * _duration is extended instead.
     */
    @Override
    public boolean extend(long duration)
    {
        // Can't do anything on a watched or expired ticket
        if (_watching || (_state & _expireMask) != 0) {
            return false;
        }
        // Only positive extensions are allowed
        if (0 >= duration) {
            return false;
        }
        // Check if the ticket has been started yet
        long totalDuration;
        if (0 == _startTime) {
            // The ticket hasn't been started yet, so just use the
            // duration given.
            totalDuration = _duration;
        } else if (null == _id) {
            // Without an id, use the remaining time.
            if (null != _briroto) {
                totalDuration = _expireTime - _briroto.getTime();
            } else {
                return false;
            }
        } else {
            long expireDuration = _expireTime - _startTime;
            if (_duration == expireDuration) {
                // The duration is still equal to the expiration, so use
                // the remaining time.
                if (null != _briroto) {
                    totalDuration = _expireTime - _briroto.getTime();
                } else {
                    return false;
                }
            } else {
                // The difference between startTime and expireTime is different
                // than the actual duration.
                totalDuration = _duration;
            }
        }

        // Call modify.
        return modify(totalDuration + duration, null, null);
    }

    @Override
    public boolean clear(boolean clearMessage, boolean clearDestination)
    {
        // Can't do anything on a watched or completed ticket
        // Also, only allow tickets created by the app to be cleared.
        if (_watching == true || _mine == false || 64 == _state) {
            return false;
        }

        // Default to no event mask.
        int eventMask = 0;

        // Iterate through and clear the fields.
        if (clearMessage) {
            eventMask |= 0x20;
            _message = null;
        }

        if (clearDestination) {
            eventMask |= 0x40;
            setDestination(null);
            // Clear the ETA and route as well.
            updateEta(0, 0, 0, 0, null);
        }

        // Nothing else to do when not in Briroto
        if (_briroto == null) {
            return true;
        }

        // Convenience get ticket.
        GTicket ticket = Helpers.wrapThis(this);

        // Update the ticket if part of Briroto
        if (!Helpers.isEmpty(_id)) {
            _protocol.clearTicket(ticket, clearMessage, clearDestination);
        }

        // Notify listeners of the changes.
        if (eventMask != 0) {
            eventsOccurred(_briroto, 4, eventMask, ticket);
            _briroto.eventsOccurred(_briroto, 1, 131072, ticket);
        }

        return true;
    }

    @Override
    public boolean expire()
    {
        return modify(0, null, null);
    }

    /**
     * Only for own, non-watched, unexpired tickets. A negative partner id, an empty name or a null
     * value are refused.
     */
    @Override
    public boolean appendData(long partnerId, String name, GPrimitive val)
    {
        // Can't modify a watched or expired ticket
        if (_watching || !_mine || 64 == _state) {
            return false;
        }

        // If the value is not valid, the we can't append the data
        if (partnerId < 0 || Helpers.isEmpty(name) || val == null) {
            return false;
        }

        // Add the data to our data hashtable since it is valid
        int eventMask = 0;
        // A value of primitive type 64 removes the property instead of storing it, and raises a
        // different event from a stored value.
        if (64 == val.type()) {
            clearProperty(partnerId, name);
            eventMask = 8388608;
        } else {
            putProperty(partnerId, name, val);
            eventMask = 4194304;
        }

        // Don't talk to the server if not started
        if (_briroto == null) {
            return true;
        }

        // Send the event to registered listeners
        DataRow dr = new DataRow(_briroto.getTime(), partnerId, name, val);
        GVector<GDataRow> vector = new GVector<GDataRow>();
        vector.addElement(dr);
        DataEvent de = new DataEvent(Helpers.wrapThis(this), vector);
        eventsOccurred(_briroto, 4, eventMask, de);

        // Also, send the data to the server if the ticket has an id
        if (Helpers.isEmpty(_id) == false) {
            _protocol.appendData(Helpers.wrapThis(this), partnerId, name, val);
        }

        return true;
    }

    @Override
    public GPrimitive getProperty(long partnerId, String propertyName)
    {
        GDataRow dr = getPropertyData(partnerId, propertyName);
        return (dr == null) ? null : dr.getValue();
    }

    @Override
    public GDataRow getPropertyData(long partnerId, String propertyName)
    {
        // Retrieve the data hashtable associated with the partner id.
        GHashtable<String, GDataRow> pdata = _properties.get(partnerId);
        return (null == pdata) ? null : pdata.get(propertyName);
    }

    /**
     * Only a sibling ticket that has an id and is adding or active can be taken over. It stays a
     * sibling until the server responds.
     */
    @Override
    public boolean own()
    {
        boolean added = false;
        // Check if we are allowed to own this ticket
        if (_watching == false && _mine == false && _briroto != null) {
            if (!Helpers.isEmpty(_id)) {
                // We must be in a state where we can actually add ourselves to the ticket
                if ((_state & 0x12) != 0) {
                    _protocol.ownTicket(Helpers.wrapThis(this));
                    added = true;
                }
            }
        }
        return added;
    }

    /**
     * Both values are required; a call with either one null is ignored. The handoff is sent only
     * when the ticket has an id and is attached.
     */
    @Override
    public void setOwnership(String providerId, GPrimitive providerData)
    {
        // Make sure they did not call setOwnership with null, that is not
        // allowed.
        if ((providerId != null) && (providerData != null)) {
            // Update the local copies of the data.
            _providerId = providerId;
            _providerData = providerData;

            // Check if we should communicate this action to the server.
            if (null != _id && null != _briroto) {
                // Call into the TicketProtocol to do the transfer.
                _protocol.handoffTicket(Helpers.wrapThis(this));
            }
        }
    }

    @Override
    public boolean deleteTicket()
    {
        // Can only delete owned tickets
        if (_watching) {
            return false;
        }
        // Every delete must go through the server. If we aren't started, fail
        if (_briroto == null) {
            return false;
        }
        // Don't delete without an id or while the ticket is expiring.
        if (!Helpers.isEmpty(_id) &&
                32 != _state) {
            _protocol.deleteTicket(Helpers.wrapThis(this));
            return true;
        }
        return false;
    }

    /**
     * Copies only the duration, message, destination and invites into a new owned, non-watched,
     * unattached ticket. Invites pass through addInvite, so only those canAddInvite accepts are
     * copied.
     */
    @Override
    public GTicket clone()
    {
        // Create a new ticket
        TicketImpl ret = new TicketImpl(false);

        // Copy the duration and message.
        ret._duration = _duration;
        ret._message = _message;

        // Copy the destination
        if (_destination != null) {
            ret._destination = _destination.clone();
        }

        // Copy each of the recipients
        int len = _invites.size();
        for (int i = 0; i < len; ++i) {
            ret.addInvite(_invites.elementAt(i).clone());
        }

        // Return the newly cloned ticket
        return ret;
    }

    //=========================================================================
    // GTicketPrivate
    @Override
    public void setBriroto(GBrirotoPrivate briroto, GTicketParent parent)
    {
        // Save old briroto reference
        GBrirotoPrivate old = _briroto;
        _briroto = briroto;
        _parent = parent;

        // Update the briroto instance of the child objects as well
        int len = _invites.size();
        for (int i = 0; i < len; ++i) {
            ((GInvitePrivate)_invites.elementAt(i)).setBriroto(_briroto);
        }

        // Detached: cancel any pending timers
        if (_briroto == null) {
            // Timers were posted on the old instance's handler, so they must be cancelled through
            // it. The new instance has none.
            if (null != old) {
                cancelExpireTimer(old);
                cancelCompletionTimer(old);
            }
            _protocol = null;
        } else {
            if (!_watching) {
                // Update the state unless the ticket is still being added
                if ((_state & 2) == 0) {
                    // While the adding bit (2) is set the state is left for the server to settle.
                    // Watched tickets never take a state, post rate, time source or protocol from
                    // here.
                    updateState(_briroto.getTime());
                }
                // Pull the post rate period information from the config
                _postRatePeriod = _briroto.getConfig().getPostRatePeriod();
                _correctedTime = _briroto.getCorrectedTime();
                _protocol = _briroto.getTicketProtocol();
            }
            if (_owner != null) {
                attachOwnerIconCache();
            }
        }
    }

    /**
     * Requires an attached Briroto, which is dereferenced in both branches. Activation recomputes
     * the state and resumes completion; deactivation only cancels the timers.
     */
    @Override
    public void setActive(boolean active)
    {
        if (active) {
            long now = _briroto.getTime();
            if (!_watching) {
                boolean expired = updateState(now);
                updateExpireTimer(active, expired);
            }
            startCompletion(false, now);
        } else {
            // Cancel the expire timer.
            if (!_watching) {
                updateExpireTimer(active, false);
            }

            // Cancel the completion timer.
            cancelCompletionTimer(_briroto);
        }
    }

    /**
     * Sets the state and returns true only if it differed. Some source states refuse the change
     * and return false without touching anything. Side effects (order change, post flush,
     * completion, expire timer) run only when attached and changed.
     */
    @Override
    public boolean setState(int state)
    {
        // Match up the state
        boolean changed = (_state != state);
        // Transitions out of these states are restricted
        switch (_state) {
        case 32:
            if ((state & 0xc0) == 0) {
                return false;
            }
            break;
        case 64:
            if ((state & 0x80) == 0) {
                return false;
            }
            break;
        case 128:
            if ((state & 0x100) == 0) {
                return false;
            }
            break;
        }

        // Update the ticket state
        _state = state;

        if (_briroto != null && changed) {
            Debug.log(1, "[Ticket.setState] New state: " + Helpers.toString(_state));

            long now = _briroto.getTime();

            // Expiry flushes any unposted locations before listeners hear of it, then starts
            // completion with initiate set so the history manager is asked to complete an owned
            // ticket. Watched tickets are saved through the user manager.
            if (64 == state) {
                // Notify the parent of the order change
                postOrderChanged();
                if (!_watching) {
                    // Test whether we have any data that hasn't been posted
                    GServerPost serverPost = _briroto.getServerPost();
                    if (serverPost.haveLocationsToPost() && _briroto.okToPost()) {
                        serverPost.doPost();
                    }
                }
                // notify the new state
                notifyTicket(2);

                // Start completion timer. Timer will not be scheduled if
                // the Briroto is not active.
                startCompletion(true, now);
                save();

                Debug.log(1, "[Ticket.setState] Ticket expired: " + Helpers.safeStr(_id));
            } else if (32 == state) {
                // Notify the parent of the order change
                postOrderChanged();
            }

            if (!_watching) {
                // 0x12 is adding (2) | active (16). Only in those states does the expire timer
                // stay scheduled; any other state cancels it.
                if ((_state & 0x12) != 0) {
                    // Only start the expire timer when adding or active
                    startExpireTimer(now);
                } else {
                    // Otherwise cancel the expire timer.
                    cancelExpireTimer(_briroto);
                }
            }
        }
        return changed;
    }

    /**
     * Derives the state from the expire time and returns whether it changed. An expire time of 0
     * means the ticket has no times yet, so the state is left alone.
     */
    @Override
    public boolean updateState(long now)
    {
        long expireTime = _expireTime;
        // Check if the ticket is initialized
        if (0 == expireTime) {
            return false;
        }
        // Check if this update represents a corrected time
        long lastExpireTime = _lastExpireTime;
        // _expireTime and _lastExpireTime can differ while a new expire time is pending. After the
        // swap, expireTime is the earlier one and lastExpireTime the later one. Before the earlier
        // one the ticket is active (16), after the later one it is expired (64), and between them
        // it is expiring (32). Example: 20000 and 10000 become 10000 and 20000, so at now = 15000
        // the state is 32.
        if (lastExpireTime != expireTime) {
            if (lastExpireTime < expireTime) {
                long temp = lastExpireTime;
                lastExpireTime = expireTime;
                expireTime = temp;
            }

            if (now < expireTime) {
                return setState(16);
            } else if (now > lastExpireTime) {
                return setState(64);
            } else {
                return setState(32);
            }

        } else {
            // With only one expire time there is no expiring window: now equal to the expire time
            // still counts as active.
            if (now <= expireTime) {
                return setState(16);
            } else {
                return setState(64);
            }
        }

    }

    @Override
    public void setOwner(GAppProfile owner)
    {
        // Update our reference
        _owner = owner;

        // Check if we should setup the image
        if (_briroto != null && _owner != null) {
            attachOwnerIconCache();
        }
    }

    /**
     * With fullRecalc false, only _lastExpireTime takes the new value and _expireTime keeps the
     * old one. updateState then treats the gap between them as expiring. With fullRecalc true both
     * are set and the duration is recomputed from the start time.
     */
    @Override
    public void setExpireTime(long expireTime, boolean fullRecalc)
    {
        // Update the end time
        boolean expireTimeChanged = _lastExpireTime != expireTime;
        _lastExpireTime = expireTime;

        if (fullRecalc) {
            _expireTime = _lastExpireTime;
            if (0 != _startTime) {
                _duration = _expireTime - _startTime;
            }
        }

        if ((_briroto == null)) {
            return;
        }

        // Do we need to update the order.
        if (_parent != null && fullRecalc) {
            _parent.orderChanged();
        }

        // There are no updates for watched tickets.
        if (!_watching) {
            long now = _briroto.getTime();
            boolean expired = updateState(now);
            // When updateState changed the state, setState has already started or cancelled the
            // timer, so it is only restarted here when the state stayed the same. 0x32 is adding |
            // active | expiring.
            if (expireTimeChanged && !expired) {
                // Restart the expire timer only if the expire time was
                // updated, the state did not change, and the ticket is
                // in a state that uses the timer.
                if ((_state & 0x32) != 0) {
                    startExpireTimer(now);
                }
            }
        }
    }

    @Override
    public GBrirotoPrivate getBriroto()
    {
        return _briroto;
    }

    @Override
    public GTicketParent getParent()
    {
        return _parent;
    }

    @Override
    public void setTravelMode(GTravelMode travelMode)
    {
        _travelMode = travelMode;
    }

    @Override
    public void updateTravelMode(GTravelMode travelMode)
    {
        if (!_watching && _mine && (_expireMask & _state) == 0) {
            setTravelMode(travelMode);
            if ((_briroto != null) && !Helpers.isEmpty(_id)) {
                GTicketPrivate ticket = Helpers.wrapThis(this);
                _protocol.updateTravelMode(ticket, travelMode);
                notifyEvent(ticket, 1024);
            }
        }
    }

    public void putProperty(long partnerId, String name, GPrimitive value)
    {
        // Timestamp with the corrected time when attached
        long time = (_briroto != null) ? _briroto.getCorrectedTime().getTime() : 0;
        // Detached writes carry timestamp 0.
        setProperty(time, partnerId, name, value);
    }

    @Override
    public void setProperty(long time, long partnerId, String name, GPrimitive value)
    {
        setPropertyData(new DataRow(time, partnerId, name, value));
    }

    /**
     * The table for a partner is created on first use; a row with the same name replaces the
     * earlier one.
     */
    @Override
    public void setPropertyData(GDataRow row)
    {
        Long partnerId = row.getPartnerId();
        GHashtable<String, GDataRow> pdata = _properties.get(partnerId);
        if (pdata == null) {
            pdata = new GHashtable<String, GDataRow>();
            _properties.put(partnerId, pdata);
        }
        pdata.put(row.getName(), row);
    }

    @Override
    public void clearProperty(long partnerId, String name)
    {
        GHashtable<String, GDataRow> pdata = _properties.get(partnerId);
        if (pdata != null) {
            pdata.remove(name);
        }
    }

    @Override
    public Enumeration<Long> getPartnerIds()
    {
        return _properties.keys();
    }

    @Override
    public GMap<String, GDataRow> getPartnerData(long partnerId)
    {
        return _properties.get(partnerId);
    }

    @Override
    public void addInviteCore(GInvite invite)
    {
        // Update the briroto instance of the child object
        ((GInvitePrivate)invite).setBriroto(_briroto);

        // Add the invite to our list
        _invites.addElement(invite);
    }

    /**
     * The invite is detached before removal and the parent is told afterwards. The 16384 event
     * fires only when updateOrder is set and the watched flag actually flipped.
     */
    @Override
    public void removeInvite(GInvite invite, boolean updateOrder)
    {
        // Remove briroto associated with invite
        ((GInvitePrivate)invite).setBriroto(null);
        _invites.removeElement(invite);

        // If we have a parent here, notify it that the invite was removed.
        if (_parent != null) {
            _parent.inviteRemoved(Helpers.wrapThis(this), invite);
        }

        // Check if we changed the watchers count by removing an invitation
        if (updateOrder && updateWatchingState()) {
            // Dispatch an event and this will indicate that the slice
            // should rearrange itself in the current list.
            if (_briroto != null) {
                eventsOccurred(_briroto, 4, 16384, Helpers.wrapThis(this));
            }
        }
    }

    @Override
    public void removeAllInvites()
    {
        int size = 0;
        while ((size = _invites.size()) > 0) {
            // Removes from the end so each removal leaves the earlier indices unchanged. Watching
            // state is not recomputed.
            removeInvite(_invites.elementAt(size -1), false);
        }
    }

    @Override
    public boolean updateWatchingState()
    {
        // The ticket shows as watched if any invitation objects have
        // been viewed within the post rate period.
        long ticketTop = 0;
        int count = _invites.size();
        for (int i = 0; i < count; ++i) {
            long viewTime = _invites.elementAt(i).getLastViewTime();
            if (viewTime > ticketTop) {
                ticketTop = viewTime;
            }
        }
        // Add the post rate period as threshold for receiving updates
        _watchingUntil = ticketTop + _postRatePeriod;

        // Check whether the state changed and update the state.
        boolean active = _watchingState;
        // Example: the latest view at 100000 with a 120000 period keeps the ticket watched until
        // 220000. With no views, the start is 0, so the result is just the period. Returns true
        // only when the watched flag flipped.
        _watchingState =  _correctedTime.getTime() < _watchingUntil;

        // Return whether the state changed.
        return active != _watchingState;
    }

    @Override
    public void setXoaRegion(GRegion region)
    {
        _xoaRegion = region;
    }

    @Override
    public GRegion getXoaRegion()
    {
        return _xoaRegion;
    }

    //=========================================================================
    // TicketImpl
    private void notifyTicket(int type)
    {
        notifyEvent(Helpers.wrapThis(this), type);
    }

    private void notifyEvent(GTicket ticket, int type)
    {
        // Notify ticket listeners, then the Briroto
        eventsOccurred(_briroto, 4, type, ticket);
        // Watched tickets raise 8192 on the Briroto with no context; own tickets raise 131072 with
        // the ticket.
        if (_watching) {
            _briroto.eventsOccurred(_briroto, 1, 8192, null);
        } else {
            _briroto.eventsOccurred(_briroto, 1, 131072, ticket);
        }
    }

    private void save()
    {
        // Only watched tickets are persisted here, through the user manager.
        if (_watching == true) {
            ((GUserManagerPrivate)_briroto.getUserManager()).save();
        }
    }

    private void attachOwnerIconCache()
    {
        ((GImagePrivate)_owner.getIcon()).attachCache(_briroto.getImageCache());
    }

    private void logTruncated(GTicket ticket)
    {
        _briroto.getDiagnosticsManager().logEvent(ticket,
                         Helpers.staticString("ticket"),
                         Helpers.staticString("state"),
                         Helpers.staticString("truncated"));
    }

    //=========================================================================
    // Timer
    private void updateExpireTimer(boolean active, boolean updated)
    {
        // The expire timer is not used in background mode 2
        if (2 == Concurrent.getBackgroundMode()) {
            return;
        }
        // "updated" is whether updateState already changed the state. In that case setState has
        // handled the timer and starting it again here would double up.
        if (active) {
            if (!updated && (_state & 0x32) != 0) {
                long now = _briroto.getTime();
                startExpireTimer(now);
            }
        } else {
            // If for any reason the timer is still scheduled, cancel
            // it when the ticket is no longer active.
            cancelExpireTimer(_briroto);
        }
    }

    /**
     * Falls back to the platform clock while detached, so ETA timestamps and isCompleted work
     * before attachment.
     */
    private long getTime()
    {
        return (null != _briroto) ? _briroto.getTime() : Concurrent.getTime();
    }

    private void startExpireTimer(long now)
    {
        // Any earlier task is cancelled first, so at most one expire task is queued per ticket.
        // Requires an attached Briroto.
        if (null != _expireTimer) {
            _briroto.getHandler().cancel(_expireTimer);
        }

        _expireTimer = new ExpireTimerTask(Helpers.wrapThis(this));
        if (!_briroto.isActive()) {
            return;
        }

        // Pick the time at which the timer should fire.
        long fireTime = _expireTime;
        // Fires at the earliest expire time still in the future. If both have passed, it fires 50
        // ms from now. Example: _expireTime 10000, _lastExpireTime 8000, now 5000 gives fireTime
        // 8000. With both below 5000 it gives 5050.
        if (fireTime < now) {
            // Fall back to the last expire time, or a small buffer from now.
            fireTime = _lastExpireTime;
            if (fireTime < now) {
                fireTime = now + 50;
            }
        } else if (_lastExpireTime >= now && fireTime >= _lastExpireTime) {
            // Use the earlier of the two upcoming expire times.
            fireTime = _lastExpireTime;
        }

        // The extra 250 ms makes the timer land after the boundary, so updateState sees the later
        // side of it. Example: fireTime 8000 at now 5000 posts a delay of 3250.
        long timeTillUpdate = (fireTime - now) + 250;
        _briroto.getHandler().postDelayed(_expireTimer, timeTillUpdate);

        Debug.log(1, "[Ticket.startExpireTimer] Scheduling timer:" +
                  Helpers.toString(timeTillUpdate));
    }

    private void cancelExpireTimer(GBrirotoPrivate briroto)
    {
        if (_expireTimer != null) {
            Debug.log(1, "[Ticket.cancelExpireTimer] Cancelled");

            // Cancel and null out the timer.
            briroto.getHandler().cancel(_expireTimer);
            _expireTimer = null;
        }
    }

    /**
     * Completes a single expiration timer task.
     */
    protected void onExpireTimer()
    {
        // Cleared first, so a later startExpireTimer does not cancel a task that has already run.
        // A premature fire is only logged; the state is still recomputed with the corrected time.
        _expireTimer = null;
        // Ignore an expiration timer if the Briroto has been shut down.
        if (null != _briroto) {
            long now = _briroto.getCorrectedTime().getTime();
            // Checks for expiration time in the future
            if (now < _expireTime) {
                Debug.log(4, "[Ticket.completeExpireTimer] Timer has fired prematurely");
            }

            // Update the ticket state.
            updateState(now);
        }
    }

    //=========================================================================
    // Completion Handlers
    private void startCompletion(boolean initiate, long now)
    {
        // Don't try to schedule completion when completion is already scheduled
        if (_completionTimer != null) {
            return;
        }

        // Don't do anything if completion has occurred
        if (null != _id && 64 == _state && !_completed) {
            // Calculate the delta between now and the destined completed time
            long delta = (_expireTime + 120000) - now;
            // Completion is due 120000 ms after the expire time. Example: expired at 10000 and now
            // 70000 gives a timer of 60000 ms. A delta of zero or less completes immediately
            // without a timer.
            if (delta > 0) {
                if (initiate && (_watching == false) && _mine) {
                    // Ask the history manager to attempt to complete the ticket
                    ((GHistoryManagerPrivate)_briroto.getHistoryManager()).completeTicket(Helpers.wrapThis(this));
                    Debug.log(1, "[Ticket.initiateCompletion] Completion initiated");
                }
                // Only schedule a timer when active
                if (_briroto.isActive()) {
                    _completionTimer = new CompletionTimerTask(Helpers.wrapThis(this));
                    _briroto.getHandler().postDelayed(_completionTimer, delta);
                    Debug.log(1, "[Ticket.initiateCompletion] Timer scheduled");
                }
            } else {
                setCompleted();
            }
        }
    }

    private void cancelCompletionTimer(GBrirotoPrivate briroto)
    {
        if (_completionTimer != null) {
            Debug.log(1, "[Ticket.cancelCompletionTimer] Cancelled");

            // Cancel and null out the timer.
            briroto.getHandler().cancel(_completionTimer);
            _completionTimer = null;
        }
    }

    private void onCompletionTimer()
    {
        // Ignore a completion timer if the Briroto has been shut down.
        if (_briroto == null) {
            return;
        }
        // setCompleted already cancels and nulls the completion timer, so clearing it here only
        // matters when the ticket was already completed.
        setCompleted();
        _completionTimer = null;
    }

    /**
     * Posted through the handler, so the parent reorders after the current state change has
     * finished. It is skipped if the Briroto has stopped by then.
     */
    private void postOrderChanged()
    {
        _briroto.getHandler().post(new OrderChangedTask(Helpers.wrapThis(this)));
    }

    @Override
    public void setCompleted()
    {
        // Don't set completed more than once
        if (_completed) {
            return;
        }

        // Set before the attachment check, so a detached ticket is still marked completed but
        // raises no event and is not saved. Later calls return early, so the completion event
        // fires at most once.
        _completed = true;
        if (_briroto == null) {
            // Don't complete a disconnected ticket
            return;
        }

        // Cancel any outstanding completion timers.
        cancelCompletionTimer(_briroto);

        notifyTicket(67108864);
        save();
        Debug.log(1, "[Ticket.setCompleted] Ticket completed: " + Helpers.safeStr(_id));
    }

    @Override
    public boolean isCompletedRaw()
    {
        return _completed;
    }

    /**
     * etaMask 0 clears the ETA; a positive mask with a positive eta stores it; anything else
     * leaves it and drops the ETA event bit. routeMask 0 clears the route; a positive mask with a
     * non-null route stores it; a negative mask leaves it. The server call only happens once the
     * ticket has an id.
     */
    @Override
    public void updateEta(int etaMask, long etaTime, long eta, int routeMask, GTrack route)
    {
        // Check if we can update the etaTime right now
        if (!_watching && _mine && 64 != _state) {
            // Start with the ETA event.
            int eventMask = 256;
            // Check to see if we need to turn the ETA management off
            if (etaMask == 0) {
                _eta = 0;
                _etaTime = 0;
                // If we are just updating the route
            } else if (etaMask <= 0 || eta <= 0) {
                // No valid eta was passed.
                eventMask = 0x0;
            } else {
                // Valid eta time sent. Set system "eta" in milliseconds and
                // the timestamp.
                _eta = eta;
                _etaTime = etaTime;
            }
            // This runs after the ETA branch may have zeroed eventMask, so a route-only update
            // still raises the route bit (0x200).
            if (routeMask == 0) {
                _route = null;
                eventMask |= 0x200;
            } else if (routeMask > 0 && route != null) {
                // Register that they want to move the route.
                _route = route;
                eventMask |= 0x200;
            }

            // Tell the protocol to update the system if it is started.
            if (_briroto != null && eventMask != 0) {
                GTicket ticket = Helpers.wrapThis(this);
                notifyEvent(ticket, eventMask);
                if (Helpers.isEmpty(_id) == false) {
                    _protocol.updateTicketEta(ticket, etaMask, _etaTime, _eta, routeMask, _route);
                }
            }
        }
    }

    /**
     * Copies server-side state from another ticket into this one. Every changed field adds its bit
     * to mem, and one combined ticket event plus one Briroto event is raised at the end. The
     * expire time is merged with a full recalculation, so both expire fields take the incoming
     * value.
     */
    @Override
    public void merge(GTicketPrivate other, GBrirotoPrivate briroto, boolean doInvite, boolean doFields)
    {
        int mem = 0;

        // Capture any solo changes
        final boolean updateMine = other.isMine();
        if (updateMine != _mine) {
            setMine(updateMine);
            mem |= 16777216;
        }

        long expire = other.getExpireTime();
        if (expire != _expireTime) {
            setExpireTime(expire, true);
            mem |= 0x10;
        }

        if (doInvite) {
            // Invites are matched by code. Invites without a code are ignored on both sides, so
            // ours are never removed and theirs are never added.
            GHashtable<String, GInvitePrivate> curInvites = new GHashtable<String, GInvitePrivate>();
            int curCount = _invites.size();
            for (int i = 0; i < curCount; ++i) {
                GInvitePrivate temp = (GInvitePrivate)_invites.elementAt(i);
                String code = temp.getCode();
                if (!Helpers.isEmpty(code)) {
                    curInvites.put(code, temp);
                }
            }

            GArray<GInvite> inInvites = other.getInvites();
            int inCount = inInvites.length();
            for (int i = 0; i < inCount; ++i) {
                GInvitePrivate temp = (GInvitePrivate)inInvites.at(i);
                String code = temp.getCode();
                if (!Helpers.isEmpty(code)) {
                    GInvitePrivate existingTemp = curInvites.get(code);
                    if (existingTemp == null) {
                        addInviteCore(temp);
                    } else {
                        existingTemp.merge(briroto, temp);
                        curInvites.remove(code);
                    }
                }
            }

            // Whatever is left in curInvites had no counterpart in the other ticket and is
            // dropped, without reordering; updateWatchingState runs once afterwards instead.
            Enumeration<String> e = curInvites.keys();
            while (e.hasMoreElements()) {
                removeInvite(curInvites.get(e.nextElement()), false);
            }

            // Figure out if anyone is watching
            updateWatchingState();
            mem |= 0x4000;
        }

        if (doFields) {
            // Create output var array for data events
            GVector<GDataRow> outputVar = new GVector<GDataRow>();
            GVector<GDataRow> rowsToExpire = new GVector<GDataRow>();

            // Message
            {
                String curValue = _message;
                String inValue = other.getMessage();
                if (!Helpers.safeEquals(curValue, inValue)) {
                    _message = inValue;
                    mem |= 0x20;
                }
            }

            // Destination
            {
                GPlace curValue = _destination;
                GPlace inValue = other.getDestination();
                if (null == inValue) {
                    if (null != curValue) {
                        _destination = inValue;
                        mem |= 0x40;
                    }
                } else {
                    if (null != curValue) {
                        if (!inValue.isEqual(curValue)) {
                            _destination = inValue;
                            mem |= 0x40;
                        }
                    } else {
                        _destination = inValue;
                        mem |= 0x40;
                    }
                }
            }

            // Owner
            {
                GAppProfile curValue = _owner;
                GAppProfile inValue = other.getOwner();
                if (null == inValue) {
                    if (null != curValue) {
                        setOwner(inValue);
                        mem |= 0x1000000;
                    }
                } else {
                    if (null != curValue) {
                        if (!inValue.isEqual(curValue)) {
                            setOwner(inValue);
                            mem |= 0x1000000;
                        }
                    } else {
                        setOwner(inValue);
                        mem |= 0x1000000;
                    }
                }
            }

            // TravelMode
            {
                GTravelMode curValue = _travelMode;
                GTravelMode inValue = other.getTravelMode();
                if (null == inValue) {
                    if (null != curValue) {
                        setTravelMode(inValue);
                        mem |= 0x400;
                    }
                } else {
                    if (null != curValue) {
                        if (!inValue.isEqual(curValue)) {
                            setTravelMode(inValue);
                            mem |= 0x400;
                        }
                    } else {
                        setTravelMode(inValue);
                        mem |= 0x400;
                    }
                }
            }

            // Visible
            if (other.isVisible() != isVisible()) {
                mem |= 8;
            }

            // Completed (do this near the end since this point on is "one-way")
            {
                final boolean curValue = _completed;
                final boolean inValue = other.isCompletedRaw();
                // Completion only ever goes from false to true. An incoming false never clears a
                // completed ticket.
                if (!curValue && (inValue != curValue)) {
                    setCompleted();
                }
            }

            // Merge properties
            {
                // Differences are taken against our current table before it is replaced wholesale
                // by the other ticket's table below, so this comparison must run first. Keys
                // present only in our table raise no event.
                Enumeration<Long> partnerIds = other.getPartnerIds();
                while (partnerIds.hasMoreElements()) {
                    // Enumerate all partner ids
                    long partnerId = partnerIds.nextElement();
                    GMap<String, GDataRow> theirMap = other.getPartnerData(partnerId);
                    if (null != theirMap) {
                        // Iterate all items in their map
                        Enumeration<String> keyEnum = theirMap.keys();
                        while (keyEnum.hasMoreElements()) {
                            // If their data is not equal to our data, record the change
                            String key = keyEnum.nextElement();
                            GDataRow theirData = theirMap.get(key);
                            GDataRow ourData = getPropertyData(partnerId, key);
                            // A row of primitive type 64 is reported as expired data. Any other
                            // changed or new row is reported as appended data, which mirrors
                            // appendData.
                            if (ourData == null || !ourData.getValue().isEqual(theirData.getValue())) {
                                // Add the item to the list of changed items
                                if (64 == theirData.getValue().type()) {
                                    rowsToExpire.addElement(theirData);
                                } else {
                                    outputVar.addElement(theirData);
                                }
                            }
                        }
                    }
                }
                // Update the hashtable
                _properties = other.getProperties();
            }

            GTicket ticket = Helpers.wrapThis(this);
            // If we have added data, notify
            if (outputVar.length() > 0) {
                DataEvent dataEvent = new DataEvent(ticket, outputVar);
                eventsOccurred(_briroto, 4, 4194304, dataEvent);
            }
            if (rowsToExpire.length() > 0) {
                DataEvent dataEvent = new DataEvent(ticket, rowsToExpire);
                eventsOccurred(_briroto, 4, 8388608, dataEvent);
            }
        }

        if (mem != 0) {
            GTicket ticket = Helpers.wrapThis(this);
            eventsOccurred(_briroto, 4, mem, ticket);
            _briroto.eventsOccurred(_briroto, 1, 131072, ticket);
        }
    }

    @Override
    public void setProperties(GHashtable<Long, GHashtable<String, GDataRow>> properties)
    {
        _properties = properties;
    }

    @Override
    public GHashtable<Long, GHashtable<String, GDataRow>> getProperties()
    {
        return _properties;
    }

    @Override
    public void setMine(boolean mine)
    {
        _mine = mine;
    }

    @Override
    public void setId(String id)
    {
        _id = id;
    }

    @Override
    public void setCode(String code)
    {
        _code = code;
    }

    @Override
    public void setReference(String reference)
    {
        _reference = reference;
    }

    @Override
    public void setStandalone(boolean standalone)
    {
        _standalone = standalone;
    }

    @Override
    public boolean isStandalone()
    {
        return _standalone;
    }

    @Override
    public void setName(String name)
    {
        _name = name;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public void setSource(String source)
    {
        _source = source;
    }

    @Override
    public String getSource()
    {
        return _source;
    }

    @Override
    public String generateUri()
    {
        GTicket ticket = Helpers.wrapThis(this);
        return UrlGenerator.generateUri(ticket, _source);
    }

    @Override
    public void setNext(long next)
    {
        _next = next;
    }

    @Override
    public long getNext()
    {
        return _next;
    }

    @Override
    public long getDurationRaw()
    {
        return _duration;
    }

    @Override
    public void setStartTime(long startTime)
    {
        _startTime = startTime;
        // Example: expire 61000 and start 1000 make the duration 60000. Before an expire time
        // exists, the duration is left alone.
        if (0 != _expireTime) {
            _duration = _expireTime - _startTime;
        }
    }

    @Override
    public void setDuration(long duration)
    {
        // -1 leaves the duration unchanged; other negative values
        // are clamped to zero.
        if (-1 != duration) {
            if (0 > duration) {
                duration = 0;
            }
            _duration = duration;
        }
    }

    @Override
    public void setMessage(String message)
    {
        _message = message;
    }

    @Override
    public void setDestination(GPlace destination)
    {
        _destination = destination;
    }

    @Override
    public void setEta(long etaTs, long eta)
    {
        _eta = eta;
        _etaTime = etaTs;
    }

    @Override
    public void setEtaTs(long etaTs)
    {
        _etaTime = etaTs;
    }

    @Override
    public void setRoute(GTrack route)
    {
        _route = route;
    }

    public void notifyOrderChangedIfStarted()
    {
        // Notify the parent that the ordering should be done ..
        if (_briroto != null && _briroto.isStarted()) {
            if (_parent != null) {
                _parent.orderChanged();
            }
        }
    }

    @Override
    public void visibilityChanged()
    {
        if (_parent != null) {
            _parent.orderChanged();
        }
        if (_briroto != null) {
            eventsOccurred(_briroto, 4, 8, Helpers.wrapThis(this));
        }
    }

    //=========================================================================
    // GEventSink
    @Override
    public boolean addListener(GEventListener listener)
    {
        return _eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _eventSink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _eventSink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int events, Object objectCtx)
    {
        _eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, type, events, objectCtx);
    }

    @Override
    public boolean hasContext(long id)
    {
        return _eventSink.hasContext(id);
    }

    @Override
    public void associateContext(long id, Object obj)
    {
        _eventSink.associateContext(id, obj);
    }

    @Override
    public Object getContext(long id)
    {
        return _eventSink.getContext(id);
    }

    @Override
    public void clearContext(long id)
    {
        _eventSink.clearContext(id);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _eventSink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _eventSink.deriveContext(sink);
    }

    //=========================================================================
    // Equality and persistence
    @Override
    public boolean isEqual(GCommon object)
    {
        TicketImpl other = (TicketImpl) object;
        // Null is never equal to anything.
        if (null == other) {
            return false;
        }

        // Same instance.
        if (Helpers.wrapThis(this) == object) {
            return true;
        }

        if (!Helpers.safeEquals(_message, other._message)) {
            return false;
        }
        if (_destination != null) {
            if (!_destination.isEqual(other._destination)) {
                return false;
            }
        } else {
            if (null != other._destination) {
                return false;
            }
        }

        int invitesCount = _invites.size();
        int theirInvitesCount = other._invites.size();
        if (invitesCount != theirInvitesCount) {
            return false;
        }

        // Every invite must have a matching invite in the other ticket.
        boolean ret = true;
        // Counts must match, and each of our invites must equal some invite of theirs. One of
        // theirs may match several of ours. Ids, times and state are not compared.
        for (int i = 0; i < invitesCount; i++) {
            GInvite invite = _invites.elementAt(i);

            boolean haveMatchingInvite = false;
            for (int j = 0; j < theirInvitesCount; j++) {
                if (invite.isEqual(other._invites.elementAt(j))) {
                    haveMatchingInvite = true;
                    break;
                }
            }
            if (!haveMatchingInvite) {
                ret = false;
                break;
            }
        }

        return ret;
    }

    /**
     * Keys written here must stay in step with decode. Empty strings and null objects are omitted;
     * numeric fields and flags are always written.
     */
    @Override
    public void encode(GPrimitive primitive, int opts)
    {
        // Encode all members.
        if (Helpers.isEmpty(_id) == false) {
            primitive.put(Helpers.staticString("id"), _id);
        }
        if (Helpers.isEmpty(_code) == false) {
            primitive.put(Helpers.staticString("code"), _code);
        }
        if (Helpers.isEmpty(_reference) == false) {
            primitive.put(Helpers.staticString("ref"), _reference);
        }
        if (Helpers.isEmpty(_name) == false) {
            primitive.put(Helpers.staticString("name"), _name);
        }
        primitive.put(Helpers.staticString("stal"), _standalone);
        primitive.put(Helpers.staticString("sts"), _startTime);
        primitive.put(Helpers.staticString("ets"), _expireTime);
        primitive.put(Helpers.staticString("dur"), _duration);
        primitive.put(Helpers.staticString("st"), _state);
        primitive.put(Helpers.staticString("cmpl"), _completed);
        primitive.put(Helpers.staticString("lets"), _lastExpireTime);

        // If a message is available, encode it.
        if (Helpers.isEmpty(_message) == false) {
            primitive.put(Helpers.staticString("msg"), _message);
        }
        // Encode the destination.
        if (_destination != null) {
            GPersistable dest = (GPersistable)_destination;
            GPrimitive destP = new Primitive(2);
            dest.encode(destP, opts);
            primitive.put(Helpers.staticString("dst"), destP);
        }
        // Encode the list of invites.
        int size = _invites.length();
        if (size > 0) {
            // Create a primitive to hold the invites.
            GPrimitive invitesPrim = new Primitive(1);

            // Iterate through each invite, adding it to the primitive.
            for (int i = 0; i < size; ++i) {
                GInvitePrivate invite = (GInvitePrivate)_invites.elementAt(i);

                // Create a new primitive object for the invite.
                GPrimitive invitePrim = new Primitive(2);
                invite.encode(invitePrim, opts);

                // Add the primitive to the primitive list.
                invitesPrim.put(invitePrim);
            }

            // Add the set of invites to the primitive.
            primitive.put(Helpers.staticString("recs"), invitesPrim);
        }

        // Add eta and route information to primitive.
        primitive.put(Helpers.staticString("eta"), _eta);
        primitive.put(Helpers.staticString("etaTs"), _etaTime);
        if (null != _route) {
            GPrimitive routePrim = new Primitive(2);
            ((GTrackPrivate)_route).encode(routePrim, opts);
            primitive.put(Helpers.staticString("route"), routePrim);
        }
        // If we have an owner, place the data inside the map.
        if (null != _owner) {
            GPrimitive ownerPrim = new Primitive(2);
            _owner.encode(ownerPrim, opts);
            primitive.put(Helpers.staticString("owner"), ownerPrim);
        }

        // If we have a travel mode, place the data inside the map.
        if (null != _travelMode) {
            GPrimitive travelModePrim = new Primitive(2);
            _travelMode.encode(travelModePrim, opts);
            primitive.put(Helpers.staticString("trMd"), travelModePrim);
        }
    }

    /**
     * Restores what encode wrote, except the last expire time, which is set equal to "ets". The
     * state is assigned directly instead of through setState, so no transition rules, events or
     * timers apply. A stored 0 becomes 1.
     */
    @Override
    public void decode(GPrimitive primitive)
    {
        _id = primitive.getString(Helpers.staticString("id"));
        String code = primitive.getString(Helpers.staticString("code"));
        if (!Helpers.isEmpty(code)) {
            // A non-empty code is cleaned up and also becomes the id, overriding the "id" read
            // above.
            code = TicketCode.cleanupInviteCode(code);
            setCode(code);
            setId(code);
        }
        _reference = primitive.getString(Helpers.staticString("ref"));
        _standalone = primitive.getBool(Helpers.staticString("stal"));
        _completed = primitive.getBool(Helpers.staticString("cmpl"));

        // After reading all basic datatypes, restore them to the ticket.
        long startTime = primitive.getLong(Helpers.staticString("sts"));
        long endTime = primitive.getLong(Helpers.staticString("ets"));
        long duration = primitive.getLong(Helpers.staticString("dur"));
        int state = (int)primitive.getLong(Helpers.staticString("st"));
        // Order matters. setStartTime and setExpireTime derive a duration from the two times, and
        // setDuration then overrides it with the stored "dur". A stored -1 leaves the derived
        // value, and other negatives become 0.
        setStartTime(startTime);
        setExpireTime(endTime, true);
        setDuration(duration);
        _state = (0 != state) ? state : 1;
        _name = primitive.getString(Helpers.staticString("name"));
        _message = primitive.getString(Helpers.staticString("msg"));

        GPrimitive destPrim = primitive.get(Helpers.staticString("dst"));
        if (destPrim != null) {
            GPersistable dest = new LocationPlace();
            dest.decode(destPrim);
            setDestination((GPlace)dest);
        }

        GPrimitive recsPrim = primitive.get(Helpers.staticString("recs"));
        if (recsPrim != null) {
            int primCount = recsPrim.size();
            for (int i = 0; i < primCount; ++i) {
                GPrimitive invitePrim = recsPrim.get(i);
                GInvitePrivate invite = new InviteImpl();
                invite.decode(invitePrim);
                addInviteCore(invite);
            }
        }

        _eta = primitive.getLong(Helpers.staticString("eta"));
        _etaTime = primitive.getLong(Helpers.staticString("etaTs"));

        GPrimitive routePrim = primitive.get(Helpers.staticString("route"));
        if (null != routePrim) {
            GTrackPrivate track = new TrackImpl();
            track.decode(routePrim);
            _route = track;
        }
        GPrimitive ownerPrim = primitive.get(Helpers.staticString("owner"));
        if (null != ownerPrim) {
            _owner = new AppProfileImpl();
            _owner.decode(ownerPrim);
        }

        GPrimitive travelModePrim = primitive.get(Helpers.staticString("trMd"));
        if (null != travelModePrim) {
            _travelMode = new TravelModeImpl();
            _travelMode.decode(travelModePrim);
        }
    }

    //=========================================================================
    // Static Methods
    public static String stateName(int state)
    {
        // Values outside the listed states, including combined bits, map to "unknown".
        String ret;

        switch (state) {
        case 1:
            ret = Helpers.staticString("none");
            break;
        case 2:
            ret = Helpers.staticString("adding");
            break;
        case 4:
            ret = Helpers.staticString("invalid");
            break;
        case 16:
            ret = Helpers.staticString("active");
            break;
        case 32:
            ret = Helpers.staticString("expiring");
            break;
        case 64:
            ret = Helpers.staticString("expired");
            break;
        case 128:
            ret = Helpers.staticString("deleting");
            break;
        case 256:
            ret = Helpers.staticString("deleted");
            break;
        case 512:
            ret = Helpers.staticString("failed_to_create");
            break;
        case 1024:
            ret = Helpers.staticString("cancelled");
            break;
        default:
            ret = Helpers.staticString("unknown");
            break;
        }

        return ret;
    }

    public static int stateFromName(String stateName)
    {
        int state = 1;

        // Check if the stateName is empty
        if (Helpers.isEmpty(stateName)) {
            return state;
        }

        // Test values from the server
        String ns = stateName.toLowerCase();
        // Matching is case-insensitive. Empty or unrecognized names map to 1 ("none").
        if (ns.equals("adding")) {
            state = 2;
        } else if (ns.equals("invalid")) {
            state = 4;
        } else if (ns.equals("active")) {
            state = 16;
        } else if (ns.equals("expiring")) {
            state = 32;
        } else if (ns.equals("expired")) {
            state = 64;
        } else if (ns.equals("deleting")) {
            state = 128;
        } else if (ns.equals("delete") || ns.equals("deleted")) {
            state = 256;
        } else if (ns.equals("failed_to_create")) {
            state = 512;
        } else if (ns.equals("cancelled")) {
            state = 1024;
        }

        return state;
    }

    //=========================================================================
    // ExpireTimerTask
    private class ExpireTimerTask implements Runnable
    {
        /**
         * Holds the ticket strongly until the handler runs or cancels the task.
         */
        public ExpireTimerTask(TicketImpl ticket)
        {
            _ticket = ticket;
        }

        @Override
        public void run()
        {
            Debug.log(1, "[Ticket.ExpireTimer.run] Fired");
            _ticket.onExpireTimer();
        }

        private TicketImpl _ticket;
    }

    //=========================================================================
    // CompletionTimerTask
    private class CompletionTimerTask implements Runnable
    {
        public CompletionTimerTask(TicketImpl ticket)
        {
            _ticket = ticket;
        }

        @Override
        public void run()
        {
            Debug.log(1, "[Ticket.CompletionTimer.run] Fired");
            _ticket.onCompletionTimer();
        }

        private TicketImpl _ticket;
    }

    //=========================================================================
    // OrderChangedTask
    private static class OrderChangedTask implements Runnable
    {
        /**
         * Static, with the ticket passed in, so the reorder runs against the ticket that posted
         * it.
         */
        public OrderChangedTask(TicketImpl ticket)
        {
            _ticket = ticket;
        }

        @Override
        public void run()
        {
            _ticket.notifyOrderChangedIfStarted();
        }

        private TicketImpl _ticket;
    }

    //=========================================================================
    // Private Data
    private GBrirotoPrivate _briroto;
    private GCorrectedTime _correctedTime;
    private GTicketProtocol _protocol;
    private GTicketParent _parent;
    private Runnable _expireTimer;
    private Runnable _completionTimer;
    private GTicket _requestTicket;
    private boolean _requestNoReply;
    private String _requestScenario;

    private String _id;
    private String _code;
    private String _reference;
    private String _name;
    private String _message;
    private String _source;
    private String _providerId;
    private GPlace _destination;
    private GAppProfile _owner;
    private GPrimitive _providerData;
    private GVector<GInvite> _invites;
    private GHashtable<Long, GHashtable<String, GDataRow>> _properties;
    private long _startTime;
    private long _duration;
    private long _expireTime;
    private long _lastExpireTime;
    private int _state;
    private int _expireMask;
    private boolean _mine;
    private boolean _standalone;
    private long _eta;
    private long _etaTime;
    private long _next;
    private GTrackPrivate _track;
    private GTrack _route;
    private boolean _watching;
    private int _postRatePeriod;
    private long _watchingUntil;
    private GTravelMode _travelMode;
    private CommonSink _eventSink;
    private GRegion _xoaRegion;

    private boolean _completed;
    private boolean _watchingState;
}
