package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GHashtable;

////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////
class TicketMergeTask extends InviteRequest
{
    /**
     * Merges a server response into an existing ticket; the trail cursor starts at the ticket's
     * current "next" value.
     */
    public TicketMergeTask(GBrirotoPrivate briroto, GUserPrivate user, GTicketPrivate ticket, boolean is_persistent)
    {
        // Initialize parent
        super(briroto, ticket.getCode(), null, 0, null);

        // Save off the user
        _user = user;

        // Save off the ticket we are trying to merge
        _ticket = ticket;

        // Save off persistence state
        unlimited = is_persistent;

        // Start the trail cursor at the ticket's next value
        trailCursor = _ticket.getNext();
    }

    /**
     * Data is applied only while _user has a Briroto instance and the ticket has a parent;
     * otherwise nothing changes and true is still returned. All changes are gathered in
     * event_types and fired as one event.
     */
    @Override
    protected boolean handleTicketInvite()
    {
        // Get access to the user and ticket that were parsed from the request
        TicketResponseHandler handler = response.ticketInvite;
        GUserPrivate user = handler.user;
        GTicketPrivate parsed_ticket = handler.parsedTicket;

        // Get current time for stamping values
        long now = _briroto.getTime();

        // Ensure our user is active
        if ((null != _user.getBriroto()) && (null != _ticket.getParent()))
        {
            // Do the user merge
            _user.merge(user, _briroto);

            // Save off next
            _ticket.setNext(parsed_ticket.getNext());

            // Update start time
            int event_types = 0;
            long start_time = parsed_ticket.getStartTime();
            // A start time of 0 means none was parsed and keeps the current value.
            if ((0 != start_time) && (_ticket.getStartTime() != start_time))
            {
                _ticket.setStartTime(start_time);
                event_types |= 16;
            }

            // Update expire time
            long expire_time = parsed_ticket.getExpireTime();
            if ((0 != expire_time) && (_ticket.getExpireTime() != expire_time))
            {
                _ticket.setExpireTime(expire_time,true);
                event_types |= 0x10;
            }

            // Update message (note that not all tickets have messages)
            if (handler.hasMessage || (parsed_ticket.getMessage() != null))
            {
                // After an explicit clear, the parsed message is null, so the ticket's message is
                // cleared.
                _ticket.setMessage(parsed_ticket.getMessage());
                event_types |= 0x20;
            }

            // Update destination (note that not all tickets have destinations)
            if (handler.hasDestination || (parsed_ticket.getDestination() != null))
            {
                // Save off the destination
                _ticket.setDestination(parsed_ticket.getDestination());
                event_types |= 0x40;
            }

            // Update owner (note that not all tickets have owner)
            if (handler.hasOwner || (parsed_ticket.getOwner() != null))
            {
                // Save off the owner
                _ticket.setOwner(parsed_ticket.getOwner());
                event_types |= 0x1000000;
            }

            // Update eta (note that not all tickets have etas)
            // In the case of an explicitly cleared eta, both eta and route are cleared from the ticket
            if (handler.hasEta)
            {
                // An explicit eta clear also drops the route.
                _ticket.setEta(0, 0);
                _ticket.setRoute(null);
                event_types |= 0x300;
            }
            else
            {
                long eta = handler.parsedTicket.getEtaRaw();
                long eta_ts = handler.parsedTicket.getEtaTs();
                // The eta is updated only when both the value and its timestamp are non-zero.
                if ((0 != eta) && (0 != eta_ts))
                {
                    _ticket.setEta(eta_ts, eta);
                    event_types |= 0x100;
                }

                // Update route if we parsed a valid one
                GTrack route = handler.parsedTicket.getRoute();
                if (null != route)
                {
                    _ticket.setRoute(route);
                    event_types |= 0x200;
                }
            }

            // Update travel mode (note that not all tickets have travel modes)
            if (handler.hasTravelMode || (parsed_ticket.getTravelMode() != null))
            {
                // Save off the travel mode
                _ticket.setTravelMode(parsed_ticket.getTravelMode());
                event_types |= 0x400;
            }

            // Grab the track being merged
            GTrackPrivate track_update = (GTrackPrivate) parsed_ticket.getTrack();
            int num_locations = track_update.length();
            if (0 < num_locations)
            {
                // Grab the track that's already associated with the ticket
                GTrackPrivate track_orig = (GTrackPrivate) _ticket.getTrack();

                // A "properties" response carries the whole track, so it replaces the old one and
                // resets the new locations.
                if (handler.isProperties)
                {
                    // Replace the whole track
                    track_orig.setLocations(track_update.getLocationsRaw());
                    track_orig.setNewLocations(null);
                }
                else
                {
                    // Remove points older than the track trim length from the original copy
                    long trim_length = _briroto.getConfig().getTrackTrimLength();
                    // Trimming happens before the end point is remembered, so a point older than
                    // the trim length is not added back.
                    track_orig.trim(now, false, trim_length);

                    // Remember the last point that was already in the track
                    GLocation track_end = null;

                    if (0 < track_orig.length())
                    {
                        track_end = track_orig.getLocationsRaw().getLast();
                    }

                    // Merge the track list; the timestamp used as the cutoff is the
                    // timestamp of the last point of the track update
                    GLocation merge_cutoff = track_update.getLocationsRaw().getLast();
                    // The update holds at least one point here, so getLast has a point to return.
                    track_orig.merge(track_update, merge_cutoff.getTime());

                    // Re-add the remembered point at the front of the new locations
                    if (null != track_end)
                    {
                        // The new-locations list then begins with the last point the track held
                        // before the merge.
                        track_orig.getNewLocationsRaw().addFirst(track_end);
                    }
                }

                // Update the user's location with the last point of the track
                if (track_orig.length() > 0)
                {
                    // The user's location follows the track's last point after the merge.
                    _user.setLocation(track_orig.getLocationsRaw().getLast());
                }

                // Add the track event type
                event_types |= 0x80;
            }

            // Merge properties
            if ((0 <handler.properties.size()))
            {
                for(int ii = 0, count = handler.properties.size(); ii < count; ++ii)
                {
                    GDataRow property = handler.properties.elementAt(ii);

                    // Every row is applied before the single data event for the whole batch is
                    // fired.
                    _ticket.setPropertyData(property);

                    // A change in visibility needs extra handling
                    if ( property.getName().equals("visibility") )
                    {
                        _ticket.visibilityChanged();
                    }
                }

                DataEvent event = new DataEvent(_ticket, handler.properties);
                _ticket.eventsOccurred(_briroto, 4, 4194304, event);
            }

            // Merge cleared properties
            int clearedPropsCount = handler.clearedProperties.size();
            if ((0 <handler.clearedProperties.size()))
            {
                for(int ii = 0, count = clearedPropsCount; ii < count; ++ii)
                {
                    GDataRow property = handler.clearedProperties.elementAt(ii);
                    // Cleared rows are removed by partner ID and name; their values are not used.
                    _ticket.clearProperty(property.getPartnerId(), property.getName());
                }

                DataEvent event = new DataEvent(_ticket, handler.clearedProperties);
                _ticket.eventsOccurred(_briroto, 4, 8388608, event);
            }

            // When properties were received, the parsed invites replace the current ones
            if (handler.isProperties)
            {
                // Determine how the invites have changed
                GArray<GInvite> old_invites = _ticket.getInvites();
                int old_invite_count = old_invites.length();
                GArray<GInvite> new_invites = handler.parsedTicket.getInvites();
                int new_invite_count = new_invites.length();
                if (old_invite_count > 0)
                {
                    if (new_invite_count > 0)
                    {
                        // Old invites are keyed by code, and whatever is left after matching the
                        // new list counts as removed.
                        GHashtable removed_invites = new GHashtable();

                        // Track removed invite entries
                        for(int ii = 0; ii < old_invite_count; ++ii)
                        {
                            GInvite invite = old_invites.at(ii);
                            removed_invites.put(invite.getCode(), invite);
                        }

                        // Clear new invites
                        for(int ii = 0; ii < new_invite_count; ++ii)
                        {
                            GInvite invite = new_invites.at(ii);

                            // See if we are in our local list of invites
                            String code = invite.getCode();
                            // With old codes A, B and new codes B, C: B matches, C sets the added
                            // flag, and A is left, which sets the removed flag.
                            if (removed_invites.containsKey(code))
                            {
                                // Yup, found it--not new
                                removed_invites.remove(code);
                            }
                            else
                            {
                                // Unknown, must be new invite
                                event_types |= 0x2000;
                            }
                        }

                        // One or more invites were removed
                        if (removed_invites.size() > 0)
                        {
                            event_types |= 0x8000;
                        }
                    }
                    else
                    {
                        // All invites removed
                        event_types |= 0x8000;
                    }

                }
                else if (new_invite_count > 0)
                {
                    // New invites added
                    event_types |= 0x2000;
                }

                // Replace the invites
                _ticket.removeAllInvites();
            }

            // Update the set of invites
            GArray<GInvite> update_invites = handler.parsedTicket.getInvites();
            // In properties mode this adds the full list back after the clear; otherwise invites
            // are added on top of the current ones.
            int update_invite_count = update_invites.length();
            if (update_invite_count > 0)
            {
                for(int ii = 0; ii < update_invite_count; ++ii)
                {
                    GInvite invite = update_invites.at(ii);
                    _ticket.addInviteCore(invite);
                }

                // New invites added
                if (!handler.isProperties)
                {
                    // Outside properties mode any parsed invite counts as added, even one already
                    // present.
                    event_types |= 0x2000;
                }
            }

            // Remove the invites that were reported as removed
            for(int ii = 0, count = handler.removedInvites.length(); ii < count; ++ii)
            {
                // Check whether a removed invite is in our local list of invites
                GInvite invite = handler.removedInvites.at(ii);
                // The removed flag is set even when the code is not found locally.
                GInvite local_invite = _ticket.findInviteByCode(invite.getCode());
                if (null != local_invite)
                {
                    // Yup, found it; remove it from the original set of invites
                    _ticket.removeInvite(local_invite, false);
                }

                // Invites were removed
                event_types |= 0x8000;
            }

            // Check to see if we need to fire off change information
            if (0 != event_types)
            {
                // Notify the ticket that properties changed
                _ticket.eventsOccurred(_briroto, 4, event_types, _ticket);
            }

            // Remember what events have occurred
            if (event_types != 0)
            {
                _briroto.getServerPost().rememberEvents( 8192 );
            }

            // Recalculate the state of the ticket once it has expired
            if(_ticket.getExpireTime() < now)
            {
                // An unset expire time of 0 is also before now, so the state is recalculated in
                // that case too.
                _ticket.updateState(now);
            }

            // If the server is complete with the ticket, we are done as well
            if (parsed_ticket.isCompletedRaw())
            {
                _ticket.setCompleted();
            }
        }

        return true;
    }

    @Override
    protected boolean handleTicketRequest()
    {
        // A ticket-request response is handled the same way as a failure.
        return notifyFailure();
    }

    /**
     * Always returns false. A standalone ticket is also removed from its user.
     */
    @Override
    protected boolean notifyFailure()
    {
        // A standalone ticket is removed from its user right away
        if (_ticket.isStandalone())
        {
            _ticket.setState(4);
            _ticket.eventsOccurred(_briroto, 4, 2048, _ticket);
            _user.removeTicket(_ticket);

            // Make sure to remove the standalone user if it has no active standalone ticket left
            if (null == _user.getActiveStandalone())
            {
                ((GUserManagerPrivate)_briroto.getUserManager()).removeStandaloneUser(_user);
            }
        }
        else if (0 == trailCursor)
        {
            // With a trail cursor of 0, the ticket gets the same state and event as a standalone
            // one but stays with its user.
            _ticket.setState(4);
            _ticket.eventsOccurred(_briroto, 4, 2048, _ticket);
        }
        else
        {
            // Otherwise only the state changes and no event is fired.
            _ticket.setState(64);
        }

        return false;
    }

    @Override
    public boolean userAgent()
    {
        // This request should not use a user agent
        return false;
    }

    protected GUserPrivate _user;
    protected GTicketPrivate _ticket;
}
