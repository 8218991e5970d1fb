package com.briroto.enroute.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardMessages;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.EnRouteEvents;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GPickup;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * Keeps the cached pickups of the current organization in _pickups, in the order the backend last
 * listed them, with _pickupsIndex mapping pickup ID to the same objects; every change to the list
 * must be followed by updatePickupsIndex, or findPickupById returns stale results.
 */
class PickupManager implements GPickupManagerPrivate
{
    //  State.
    private GEnRouteManagerPrivate _enRouteManager;
    private CardMessagesListener _cardMessagesListener;
    private PickupTicketListener _pickupTicketListener;
    private GSource _commonSource;
    private Comparator<GPickup> _pickupComparator;
    private GVector<GPickup> _pickups;
    private GHashtable<String, GPickup> _pickupsIndex;
    private boolean _started;
    /**
     * _refreshing stays true from refresh() until the list load succeeds or fails. _refreshAgain
     * records that refresh() was called in the meantime, so any number of such calls collapse into
     * one follow-up refresh.
     */
    private boolean _refreshing;
    private boolean _refreshAgain;


    /**
     * The comparator and both listeners are created in start(), not here, so they are null until
     * the manager is started.
     */
    public PickupManager(GEnRouteManager enRouteManager)
    {
        //  Cache.
        _enRouteManager = (GEnRouteManagerPrivate)enRouteManager;

        //  Create the common listener source.
        _commonSource = new CommonSource(StringLookup.str("PickupManager"), _enRouteManager.getHandler());

        //  Other stuff.
        _pickups = new GVector<GPickup>();
        _pickupsIndex = new GHashtable<String, GPickup>();
        _started = false;
        _refreshing = false;
        _refreshAgain = false;
    }

    /**
     * Sets _started before the listeners are created; always reports success.
     */
    public boolean start()
    {
        //  Everything we need for sorting.
        _pickupComparator = new PickupComparator();

        //  Mark us as started.
        _started = true;

        //  Start our listeners.
        _cardMessagesListener = new CardMessagesListener(_enRouteManager);
        _pickupTicketListener = new PickupTicketListener(_enRouteManager);

        return true;
    }

    public void stop()
    {
        //  Stop our listeners.
        if (_cardMessagesListener != null) {
            _cardMessagesListener.stop();
            _cardMessagesListener = null;
        }
        if (_pickupTicketListener != null) {
            _pickupTicketListener.stop();
            _pickupTicketListener = null;
        }

        //  Delete arrays.
        _pickups.removeAllElements();
        _pickups = null;
        _pickupsIndex.clear();
        _pickupsIndex = null;

        //  Mark as not started.
        _started = false;

        //  Clear stuff.
        _pickupComparator = null;
        _enRouteManager = null;
        _commonSource = null;
    }

    public boolean isStarted()
    {
        return _started;
    }

    /**
     *  Refresh single pickup by ID.
     *
     *  @param  pickupId    Pickup ID
     */
    public void refreshPickup(String pickupId)
    {
        // A null ID or a stopped manager only logs; the result arrives asynchronously through
        // PickupGetTask and pickupLoaded.
        if (isStarted() && (pickupId != null)) {
            //  Create and setup the call.
            PickupGetTask task = new PickupGetTask(Helpers.wrapThis(this));
            PickupGetCall call = new PickupGetCall(pickupId, task);

            //  Execute the call.
            _enRouteManager.getRequestManager().invokeCall(call);
        } else {
            Helpers.log(3, Helpers.staticString("PickupManager refreshPickup() failed"));
        }
    }

    /**
     *  Handle phase change notification.
     *
     *  @param  pickupId    Pickup ID
     *  @param  phase       Phase.
     *
     *  @return             True if changed phase.
     */
    public boolean onPhaseUpdateNotification(String pickupId, String phase)
    {
        //  Try to find the pickup.
        GPickup pickup = findPickupById(pickupId);
        // Returns true only when the pickup is cached, the phase is one of the stock phases, and
        // it differs from the cached phase. The cached pickup itself is not changed here.
        if (pickup == null) {
            return false;
        }

        //  For now, we performn stricter validation.
        if (isPhaseValid(phase) == false) {
            return false;
        }

        //  Was the phase already set accordingly?
        return !(phase.equals(pickup.getPhase()));
    }

    /**
     *  Handle assignment notification.
     *
     *  @param  pickupId    Pickup ID
     */
    public void onPickupAssignedNotification(String pickupId)
    {
        //  Try to find the pickup.
        GPickupPrivate pickup = (GPickupPrivate)findPickupById(pickupId);
        if (pickup == null) {
            Helpers.log(3, Helpers.staticString("PickupManager onPickupAssignedNotification() failed: pickup not found"));
            return;
        }

        //  Have we already been assigned?
        long agentId = _enRouteManager.getSelfAgent().getId();
        // This notification changes nothing; it only logs when the pickup is unknown or already
        // held by the self agent.
        if (pickup.getAgentId() == agentId) {
            Helpers.log(3, Helpers.staticString("PickupManager onPickupAssignedNotification() failed: already assigned"));
            return;
        }

        //  Ignore for now.
    }

    /**
     *  Returns notification message for specified phase transition.  By default, we understand the LIVE and ARRIVED
     *  phases.  To override either message, simply listen for appropriate transition.
     *
     *  @param  pickupId    Pickup ID
     *  @param  phase       New phase.
     *
     *  @return             Default notification message.
     */
    public String getMessageForPhaseNotification(String pickupId, String phase)
    {
        // The constant is on the left, so a null phase falls through to null instead of throwing.
        if (EnRouteConstants.PHASE_PROPERTY_LIVE().equals(phase)) {
            return StringLookup.str("Pickup #") + pickupId + StringLookup.str(" has started sharing");
        } else if (EnRouteConstants.PHASE_PROPERTY_ARRIVED().equals(phase)) {
            return StringLookup.str("Pickup #") + pickupId + StringLookup.str(" has arrived");
        } else {
            //  Not understood.
            return null;
        }
    }

    /**
     *  Returns notification message for specified trigger.  By default, we understand GEOFENCE and ETA triggers.
     *  To override either message, simply listen for appropriate trigger.
     *
     *  @param  pickupId    Pickup ID
     *  @param  trigger     Trigger type (GEOFENCE, ETA, etc).
     *
     *  @return             Default notification message.
     */
    public String getMessageForTriggerNotification(String pickupId, String trigger)
    {
        // The trigger must not be null, because equals is called on it; any trigger other than
        // GEOFENCE or ETA yields null.
        if (trigger.equals(EnRouteConstants.PICKUP_TRIGGER_GEOFENCE())) {
            return StringLookup.str("Pickup #") + pickupId + StringLookup.str(" is nearby");
        }
        if (trigger.equals(EnRouteConstants.PICKUP_TRIGGER_ETA())) {
            return StringLookup.str("Pickup #") + pickupId + StringLookup.str(" is arriving soon");
        }
        return null;
    }

    /**
     *  Spread notification about pickup card messages change.
     *
     *  @param  pickup      Pickup to process.
     */
    public void spreadPickupCardMessagesChanged(GPickup pickup)
    {
        pickupCardMessagesChanged(pickup);
    }

    /**
     *  Spread notification about pickup card message statuses change..
     *
     *  @param  pickupId    Pickup ID
     *  @param  cardId      Card ID
     */
    public void spreadPickupCardMessageStatusEvent(String pickupId, String cardId)
    {
        pickupCardMessageStatusEvent(pickupId, cardId);
    }

    /**
     *  Spread notification about new pickup ticket(s).
     *
     *  @param  pickup      Candidate pickup ticket.
     */
    public void spreadPickupTicketAvailable(GPickup pickup)
    {
        pickupTicketAvailable(pickup);
    }

    /**
     *  Refreshes the pickups of the current organization.
     */
    public void refresh()
    {
        if (isStarted() == false) {
            Helpers.log(3, Helpers.staticString("PickupManager refresh() failed: PickupManager not started"));
            return;
        }

        //  A refresh is already running; run another one once it is done.
        if (_refreshing) {
            _refreshAgain = true;
            return;
        }
        // Cleared in orgPickupsLoadCompleted, which runs on both the success and the failure path
        // of the list load. Without an organization no list load is made, so it is not set.
        _refreshing = (_enRouteManager.getOrganization() != null);

        // The platform refresh is requested before the pickup list call; both proceed
        // asynchronously.
        _enRouteManager.refreshBriroto();
        loadPickups();
    }

    /**
     *  Accesses list of cached pickups.
     *
     *  @return List of cached pickups.
     */
    public GArray<GPickup> getPickups()
    {
        // Returns the internal vector itself rather than a copy, so callers see later replacements
        // and must not modify it.
        return _pickups;
    }

    /**
     *  Accesses list of cached unassigned pickups.
     *
     *  @return List of unassigned pickups.
     */
    public GArray<GPickup> getUnassignedPickups()
    {
        int pickupsCount = _pickups.size();
        GPickup pickup;
        GVector<GPickup> filtered;

        //  Create basic array.
        filtered = new GVector<GPickup>();

        //  Filter through all pickups.
        for (int i = 0; i < pickupsCount; ++i) {
            pickup = _pickups.elementAt(i);
            // Agent IDs of zero or below count as unassigned here; unclaimPickup sends -1.
            if (pickup.getAgentId() <= 0) {
                filtered.addElement(pickup);
            }
        }

        //  We are done.
        return filtered;
    }

    /**
     *  Accesses list of effective agent's pickups.
     *
     *  @return List of effective agent's pickups.
     */
    public GArray<GPickup> getMyPickups()
    {
        int pickupsCount = _pickups.size();
        GPickup pickup;
        GVector<GPickup> filtered;

        //  Create basic array.
        filtered = new GVector<GPickup>();

        //  Filter through all pickups.
        long agentId = _enRouteManager.getSelfAgent().getId();
        for (int i = 0; i < pickupsCount; ++i) {
            pickup = _pickups.elementAt(i);
            // Only pickups whose agent ID equals the self agent's ID are included.
            if (agentId == pickup.getAgentId()) {
                filtered.addElement(pickup);
            }
        }

        //  All done.
        return filtered;
    }

    /**
     *  Finds the specified pickup by ID.
     *
     *  @return Found pickup or null if not found.
     */
    public GPickup findPickupById(String pickupId)
    {
        // Returns null for an ID that is not in the index as of the last rebuild.
        return _pickupsIndex.get(pickupId);
    }

    /**
     *  Marks the specified pickup as completed.  This may make an asynchronous call on the
     *  backend to update appropriate pickups.
     *
     *  @param  pickup  Pickup to complete
     *
     *  @return         True if supported, false if either the configuration does not support
     *                  this action for this pickup or no such pickup found.
     */
    public boolean completePickup(GPickup pickup)
    {
        return completePickup(pickup, true);
    }

    /**
     *  Sets the specified pickup's phase.  This may make an asynchronous call on the backend
     *  to update appropriate pickups as well as notify appropriate agents.
     *
     *  @param  pickup  Pickup to update
     *  @param  phase   New phase
     *
     *  @return         True if supported, false if either the configuration does not support
     *                  this action for this pickup or no such pickup found.
     */
    public boolean setPickupPhase(GPickup pickup, String phase)
    {
        return setPickupPhaseExtended(pickup, phase, true);
    }

    /**
     *  Sets the specified pickup's phase with control over optional notifications.  This may
     *  make an asynchronous call on the backend to update appropriate pickups as well as notify
     *  appropriate agents.
     *
     *  @param  pickup      Pickup to update.
     *  @param  phase       New phase.
     *  @param  notifyUser  True to notify user, false otherwise.
     *
     *  @return             True if supported, false if either the configuration does not support
     *                      this action for this pickup or no such pickup found.
     */
    public boolean setPickupPhaseExtended(GPickup pickup, String phase, boolean notifyUser)
    {
        if (isStarted() == false || pickup == null || phase == null) {
            Helpers.log(3, Helpers.staticString("PickupManager setPickupPhaseExtended() failed"));
            return false;
        }

        //  Nothing to do if not set
        if (phase.equals(pickup.getPhase())) {
            return false;
        }

        //  Create and execute the call.
        GPickupPrivate priv = (GPickupPrivate)pickup;
        PhaseUpdateTask task = new PhaseUpdateTask(Helpers.wrapThis(this), priv);
        PickupUpdatePhaseCall call = new PickupUpdatePhaseCall(pickup, phase, notifyUser, task);
        _enRouteManager.getRequestManager().invokeCall(call);
        return true;
    }

    /**
     *  Claims the specified pickup for the effective agent.  This may make an asynchronous call on the
     *  backend to update appropriate pickups as well as notify appropriate agents.
     *
     *  @param  pickup  Pickup to claim.
     *
     *  @return         True if supported, false if either the configuration does not support
     *                  this action for this pickup or no such pickup found.
     */
    public boolean claimPickup(GPickup pickup)
    {
        if (isStarted() == false || pickup == null) {
            Helpers.log(3, Helpers.staticString("PickupManager claimPickup() failed"));
            return false;
        }

        //  Have we already been assigned?
        long agentId = _enRouteManager.getSelfAgent().getId();
        // Claiming sends the self agent's ID; a pickup held by another agent may still be claimed.
        if (pickup.getAgentId() == agentId) {
            Helpers.log(3, Helpers.staticString("PickupManager claimPickup() failed: already claimed"));
            return false;
        }

        //  Create and invoke the call.
        GPickupPrivate priv = (GPickupPrivate)pickup;
        PickupAssignTask task = new PickupAssignTask(Helpers.wrapThis(this), priv);
        PickupAssignCall call = new PickupAssignCall(pickup, agentId, task);
        _enRouteManager.getRequestManager().invokeCall(call);
        return true;
    }

    /**
     *  Releases the specified pickup.  This may make an asynchronous call on the backend to
     *  update appropriate pickups as well as notify appropriate agents.
     *
     *  @param  pickup  Pickup to release.
     *
     *  @return         True if supported, false if either the configuration does not support
     *                  this action for this pickup or no such pickup found.
     */
    public boolean unclaimPickup(GPickup pickup)
    {
        if (isStarted() == false || pickup == null) {
            Helpers.log(3, Helpers.staticString("PickupManager unclaimPickup() failed"));
            return false;
        }

        //  Is the pickup already assigned to us?
        long agentId = _enRouteManager.getSelfAgent().getId();
        // Only the current owner may release; the release sends -1 as the new agent ID.
        if (pickup.getAgentId() != agentId) {
            Helpers.log(3, Helpers.staticString("PickupManager unclaimPickup() failed: not owned by current agent"));
            return false;
        }

        //  Create and invoke the call.
        GPickupPrivate priv = (GPickupPrivate)pickup;
        PickupAssignTask task = new PickupAssignTask(Helpers.wrapThis(this), priv);
        PickupAssignCall call = new PickupAssignCall(pickup, -1L, task);
        _enRouteManager.getRequestManager().invokeCall(call);
        return true;
    }

    /**
     *  Accesses card messages for the specified pickup.
     *
     *  @param  pickup      Pickup to inspect.
     *
     *  @return             Card messages for the specified pickup or null if none.
     */
    public GCardMessages getCardMessagesForPickup(GPickup pickup)
    {
        //  Get the pickup card ID.
        if (pickup == null) { return null; }
        // Each missing link (pickup, card ID, card manager, card) yields null rather than an
        // error.
        String cardId = pickup.getCardId();
        if (cardId == null) { return null; }

        //  Get the card.
        if (_enRouteManager.getBriroto().getCardManager() == null) { return null; }
        GCard card = _enRouteManager.getBriroto().getCardManager().findCardByCardId(cardId);
        if (card == null) { return null; }

        //  Get the card messages.
        return card.getCardMessages();
    }

    /**
     *  Loads the full set of pickups for the current organization.
     */
    public void loadPickups()
    {
        // Without an organization no call is made, and no load completion follows.
        if (isStarted() == false || _enRouteManager.getOrganization() == null) {
            Helpers.log(3, Helpers.staticString("PickupManager loadPickups() failed"));
            return;
        }

        //  Invoke the call.
        PickupListTask task = new PickupListTask(Helpers.wrapThis(this));
        PickupListCall call = new PickupListCall(_enRouteManager.getOrganization(), false, task);
        _enRouteManager.getRequestManager().invokeCall(call);
    }


    /**
     *  Handle successful pickup load.
     *
     *  @param  pickups List of pickups loaded
     */
    protected void orgPickupsLoaded(GArray<GPickup> pickups)
    {
        //  Cache list of pickups.
        replacePickups(pickups);

        //  Check if we did any of preliminary loading.
        orgPickupsLoadCompleted();

        //  Notify listeners.
        if (_pickupTicketListener != null) {
            _pickupTicketListener.pickupsLoaded();
        }
    }

    /**
     *  Handle failed pickup load.
     *
     *  @param  errorMessage        Message describing error.
     */
    protected void orgPickupsFailedToLoad(String errorMessage)
    {
        //  Check if we did any of preliminary loading.
        orgPickupsLoadCompleted();
    }

    /**
     *  Handle pickup load completed.
     */
    protected void orgPickupsLoadCompleted()
    {
        // Runs after both a successful and a failed list load. The flag is cleared first, so a
        // refresh requested during the load starts now instead of being queued again.
        _refreshing = false;
        if (_refreshAgain) {
            _refreshAgain = false;
            refresh();
        }
    }

    /**
     * With remoteOk false, completion is applied locally and no backend call is made. The pickup
     * stays in _pickups either way.
     */
    private boolean completePickup(GPickup pickup, boolean remoteOk)
    {
        if (isStarted() == false || pickup == null) {
            Helpers.log(3, Helpers.staticString("PickupManager completePickup() failed"));
            return false;
        }

        //  Are we going to call backend?
        GPickupPrivate priv = (GPickupPrivate)pickup;
        // The phase is set before the call: COMPLETING while the backend is pending, or COMPLETED
        // at once when it is not.
        priv.setPhase((remoteOk) ? EnRouteConstants.PHASE_PROPERTY_COMPLETING() : EnRouteConstants.PHASE_PROPERTY_COMPLETED());

        //  Are we going?
        if (remoteOk) {
            //  Yep.  Backend will notify us upon completion.
            CompleteTask task = new CompleteTask(Helpers.wrapThis(this), priv);
            PickupCompleteCall call = new PickupCompleteCall(priv, task);
            _enRouteManager.getRequestManager().invokeCall(call);
        } else {
            //  Nope.  We're going to fake it right here.
            pickupCompleted(priv);
        }
        return true;
    }

    /**
     *  Handle pickup that was loaded as a result of direct load request.
     *
     *  @param  pickup  Pickup loaded.
     */
    protected void pickupLoaded(GPickup pickup)
    {
        //  Do we already have this pickup?
        GPickupPrivate pickupOurCopy = (GPickupPrivate)findPickupById(pickup.getId());
        if (pickupOurCopy != null) {
            //  Pull important attritubtes.
            String prevPhase = pickupOurCopy.getPhase();
            // The phase and agent are captured before merge, because merge overwrites them on the
            // cached object.
            long prevAgentId = pickupOurCopy.getAgentId();

            //  Merge all attributes.
            pickupOurCopy.merge(pickup);

            //  Check pickup phase.
            if (pickupOurCopy.getPhase().equals(prevPhase) == false) {
                // The phase-updated event always precedes the accepted event for a pickup that has
                // just gone live.
                pickupPhaseUpdated(pickupOurCopy);
                if (EnRouteConstants.PHASE_PROPERTY_LIVE().equals(pickupOurCopy.getPhase())) {
                    pickupAccepted(pickupOurCopy);
                }
            }

            //  Check pickup assignment.
            long newAgentId = pickupOurCopy.getAgentId();
            if (prevAgentId != newAgentId) {
                pickupAssigned(pickupOurCopy);
            }
        } else {
            //  This is a new pickup.
            _pickups.addElement(pickup);
            // Without this rebuild, findPickupById would not find the appended pickup.
            updatePickupsIndex(_pickups);

            //  Is the pickup immediately live?
            if (EnRouteConstants.PHASE_PROPERTY_LIVE().equals(pickup.getPhase())) {
                pickupAccepted(pickup);
            }

            //  Is this pickup assigned?
            long agentId = pickup.getAgentId();
            // Here only -1 is treated as unassigned, so a new pickup with any other agent ID fires
            // the assigned event.
            if (-1 != agentId) {
                pickupAssigned(pickup);
            }
        }

        //  All done for now.
        pickupsChanged();
    }

    /**
     *  Replaces current pickups with supplied list.
     *
     *  @param  newPickups      New pickups.
     */
    public void replacePickups(GArray<GPickup> newPickups)
    {
        //  Are we started?
        if (isStarted() == false) {
            // Must be called only while started: the card messages listener and both collections
            // are used below.
            Helpers.log(3, Helpers.staticString("PickupManager replacePickups() failed: PickupManager not started"));
            return;
        }

        //  Build an index of our copy of pickups.
        GPickup pickup;
        // Starts as every cached pickup; IDs found in the new list are removed, and whatever
        // remains has disappeared from the backend.
        int nPickups = _pickups.size();
        GHashtable<String, GPickup> oldIndexTemp;
        oldIndexTemp = new GHashtable<String, GPickup>();
        for (int i = 0; i < nPickups; ++i) {
            pickup = _pickups.elementAt(i);
            oldIndexTemp.put(pickup.getId(), pickup);
        }

        //  Cache current pickups.
        GVector<GPickup> newTemp = new GVector<GPickup>();
        GVector<GPickup> recent = new GVector<GPickup>();
        nPickups = newPickups.length();
        // Worked case: cached {A, B, C}, incoming [B, D]. B is merged and kept, D is added as is,
        // A and C are completed locally, and _pickups becomes [B, D] in incoming order.
        for (int i = 0; i < nPickups; ++i) {
            //  Do we already have this pickup loaded?
            GPickup orig = findPickupById(newPickups.at(i).getId());
            // The lookup goes through the current index, which still matches the old list at this
            // point.
            if (orig == null) {
                //  Just add as new pickup.
                pickup = newPickups.at(i);
                newTemp.addElement(pickup);
                continue;
            }

            //  This pickup is still valid.
            oldIndexTemp.remove(orig.getId());

            //  Make sure we emit events if pertinent attributes change.
            String origPhase = orig.getPhase();
            ((GPickupPrivate)orig).merge(newPickups.at(i));
            // The cached object is kept after merging, so references held elsewhere still point at
            // the live pickup.
            newTemp.addElement(orig);

            //  Did this pickup just went live?
            if (newPickups.at(i).getPhase().equals(origPhase) == false) {
                // Only a change into LIVE is collected; it is announced after the list has been
                // replaced.
                if (EnRouteConstants.PHASE_PROPERTY_LIVE().equals(newPickups.at(i).getPhase())) {
                    recent.addElement(orig);
                }
            }
        }

        //  Copy new associative array.
        _pickups.removeAllElements();
        // Every resulting pickup, old or new, is handed to the card messages listener.
        nPickups = newTemp.size();
        for (int i = 0; i < nPickups; ++i) {
            pickup = newTemp.elementAt(i);
            _pickups.addElement(pickup);

            //  Start listening to this pickup's card messages.
            _cardMessagesListener.addPickup(pickup);
        }

        //  All recent pickups.
        nPickups = recent.size();
        // Accepted events fire after _pickups holds the new list but before the index is rebuilt.
        for (int i = 0; i < nPickups; ++i) {
            pickup = recent.elementAt(i);
            pickupAccepted(pickup);
        }

        //  Complete any pickups that we no longer know about.
        Enumeration keys = oldIndexTemp.keys();
        while (keys.hasMoreElements()) {
            //  Complete without calling REST API.
            pickup = oldIndexTemp.get((String)(keys.nextElement()));
            if (pickup != null) {
                // Sets the phase to COMPLETED and fires the completed event without a REST call;
                // these pickups are already absent from the new list.
                completePickup(pickup, false);
            }
        }

        //  Rebuild the index.
        updatePickupsIndex(_pickups);

        //  Last event.
        pickupsChanged();
    }

    /**
     *  Removes specified pickup from arrays.
     *
     *  @param  pickup          Pickup to remove.
     */
    private void removePickup(GPickup pickup)
    {
        //  Remove the pickup.
        _pickups.removeElement(pickup);

        //  Rebuild the index.
        updatePickupsIndex(_pickups);

        //  Generate events.
        pickupsChanged();
    }

    /**
     *  Updates pickups index.
     *
     *  @param  pickups         Pickups to index.
     */
    private void updatePickupsIndex(GArray<GPickup> pickups)
    {
        //  Clear the index.
        _pickupsIndex.clear();

        //  Build index of new pickups.
        GPickup pickup;
        // If two pickups share an ID, the later one wins the index entry.
        int nPickups = pickups.length();
        for (int i = 0; i < nPickups; ++i) {
            //  Hash the pickup.
            pickup = pickups.at(i);
            _pickupsIndex.put(pickup.getId(), pickup);
        }
    }

    private boolean isPhaseValid(String phase)
    {
        //  All stock phases are valid.
        if (phase == null) {
            return false;
        }
        if (EnRouteConstants.PHASE_PROPERTY_NEW().equals(phase)) {
            return true;
        }
        if (EnRouteConstants.PHASE_PROPERTY_READY().equals(phase)) {
            return true;
        }
        if (EnRouteConstants.PHASE_PROPERTY_LIVE().equals(phase)) {
            return true;
        }
        if (EnRouteConstants.PHASE_PROPERTY_ARRIVED().equals(phase)) {
            return true;
        }
        if (EnRouteConstants.PHASE_PROPERTY_COMPLETED().equals(phase)) {
            return true;
        }
        if (EnRouteConstants.PHASE_PROPERTY_CANCELLED().equals(phase)) {
            return true;
        }
        if (EnRouteConstants.PHASE_PROPERTY_NOT_COMPLETED().equals(phase)) {
            return true;
        }

        //  Invalid.
        return false;
    }



    /**
     *  Handles pickup completion response.
     *
     *  @param  pickup  Pickup to complete
     */
    protected void pickupCompletedHandler(GPickupPrivate pickup)
    {
        //  Update our own copy of pickup and notify listeners.
        GPickupPrivate pickupOurCopy = (GPickupPrivate)findPickupById(pickup.getId());
        // A response for a pickup that is no longer cached is dropped without an event.
        if (pickupOurCopy != null) {
            pickupOurCopy.merge(pickup);
            pickupCompleted(pickup);
        }
    }

    /**
     *  Handles pickup failed-to-complete response.
     *
     *  @param  pickup      Pickup to report as updated
     *  @param  errorMsg    Error message.
     */
    protected void pickupFailedToCompleteHandler(GPickupPrivate pickup, String errorMsg)
    {
        //  Update our own copy of pickup and notify listeners.
        GPickupPrivate pickupOurCopy = (GPickupPrivate)findPickupById(pickup.getId());
        if (pickupOurCopy != null) {
            // Replaces the COMPLETING phase set before the call, so the cached pickup does not
            // stay in an intermediate state.
            pickupOurCopy.setPhase(EnRouteConstants.PHASE_PROPERTY_NOT_COMPLETED());
            pickupFailedToComplete(pickupOurCopy, errorMsg);
        }
    }

    /**
     *  Handles pickup failed-to-load response.
     *
     *  @param  desc        Description of error.
     */
    protected void pickupFailedToLoad(String desc)
    {
    }

    /**
     *  Handles pickup phase change response.
     *
     *  @param  pickup      Pickup to update.
     */
    protected void pickupPhaseUpdateHandler(GPickupPrivate pickup)
    {
        //  Update our own copy of pickup.
        GPickupPrivate pOur = (GPickupPrivate)findPickupById(pickup.getId());
        // Merged into the cached copy only if that pickup is still cached; otherwise the response
        // is dropped.
        if (pOur != null) {
            pOur.merge(pickup);
            pickupPhaseUpdated(pOur);

            //  Is the pickup immediately live?
            if (EnRouteConstants.PHASE_PROPERTY_LIVE().equals(pickup.getPhase())) {
                pickupAccepted(pickup);
            }
        }
    }

    /**
     *  Handles pickup assignment/release response.
     *
     *  @param  pickup      Pickup to assign/release.
     */
    protected void pickupAssignHandler(GPickupPrivate pickup)
    {
        //  Update our own copy of pickup.
        GPickupPrivate pickupOurCopy = (GPickupPrivate)findPickupById(pickup.getId());
        // The merged copy is handed to the card messages listener again before listeners are told
        // of the assignment.
        if (pickupOurCopy != null) {
            //  Update our own copy.
            pickupOurCopy.merge(pickup);

            //  Tell card messages listener.
            _cardMessagesListener.addPickup(pickupOurCopy);

            //  Notify listeners.
            pickupAssigned(pickup);
        }
    }




    /**
     *  Generates pickups updated event.
     */
    private void pickupsChanged()
    {
        // Every event from this manager uses source flag 8, and the info values are distinct
        // single bits from 1 to 1024, so a new event must take an unused bit such as 2048.
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_PICKUPS, EnRouteEvents.PICKUPS_PICKUP_LIST_CHANGED, null, null);
    }

    /**
     *  Generates pickup accepted event.
     *
     *  @param  pickup  Pickup to process.
     */
    private void pickupAccepted(GPickup pickup)
    {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_PICKUPS, EnRouteEvents.PICKUPS_PICKUP_ACCEPTED, pickup, null);
    }

    /**
     *  Generates pickup completed event.
     *
     *  @param  pickup  Pickup to process.
     */
    private void pickupCompleted(GPickup pickup)
    {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_PICKUPS, EnRouteEvents.PICKUPS_PICKUP_COMPLETED, pickup, null);
    }

    /**
     *  Generates pickup failed-to-complete event.
     *
     *  @param  pickup      Pickup to process.
     *  @param  errorMsg    Error message.
     */
    private void pickupFailedToComplete(GPickup pickup, String errorMsg)
    {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_PICKUPS, EnRouteEvents.PICKUPS_PICKUP_FAILED_TO_COMPLETE, pickup, errorMsg);
    }

    /**
     *  Generates pickup phase updated event.
     *
     *  @param  pickup  Pickup to process.
     */
    private void pickupPhaseUpdated(GPickup pickup)
    {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_PICKUPS, EnRouteEvents.PICKUPS_PICKUP_PHASE_UPDATED, pickup, null);
    }

    /**
     *  Generate pickup phase update failed event.
     *
     *  @param  pickup      Pickup to process.
     *  @param  errorMsg    Error msg.
     */
    private void pickupPhaseUpdateFailed(GPickup pickup, String errorMsg)
    {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_PICKUPS, EnRouteEvents.PICKUPS_PICKUP_PHASE_UPDATE_FAILED, pickup, errorMsg);
    }

    /**
     *  Generate pickup assigned event.
     *
     *  @param  pickup  Pickup to process.
     */
    private void pickupAssigned(GPickup pickup)
    {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_PICKUPS, EnRouteEvents.PICKUPS_PICKUP_ASSIGNED, pickup, null);
    }

    /**
     *  Generate pickup assignment failed event.
     *
     *  @param  pickup      Pickup to process.
     *  @param  errorMsg    Error message.
     */
    private void pickupAssignFailed(GPickup pickup, String errorMsg)
    {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_PICKUPS, EnRouteEvents.PICKUPS_PICKUP_ASSIGN_FAILED, pickup, errorMsg);
    }

    /**
     *  Generates pickup card messages changed event.
     *
     *  @param  pickup  Pickup to process.
     */
    private void pickupCardMessagesChanged(GPickup pickup)
    {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_PICKUPS, EnRouteEvents.PICKUPS_PICKUP_CARD_MESSAGE_CHANGED, pickup, null);
    }

    /**
     *  Generates pickup card message status event.
     *
     *  @param  pickupId    Pickup ID
     *  @param  cardId      Card ID
     */
    private void pickupCardMessageStatusEvent(String pickupId, String cardId)
    {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_PICKUPS, EnRouteEvents.PICKUPS_PICKUP_CARD_MESSAGE_STATUS, pickupId, cardId);
    }

    /**
     *  Generates pickup ticket available event.  Called when new a new pickup
     *  is ready for agents to fulfill.
     *
     *  @param  pickup      Candidate pickup ticket.
     */
    private void pickupTicketAvailable(GPickup pickup) {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_PICKUPS, EnRouteEvents.PICKUPS_PICKUP_TICKET_AVAILABLE, pickup, null);
    }




    public boolean addListener(GListener listener)
    {
        return _commonSource.addListener(listener);
    }

    public boolean removeListener(GListener listener)
    {
        return _commonSource.removeListener(listener);
    }

    public GArray<GListener> getListeners()
    {
        return _commonSource.getListeners();
    }

    public void eventsOccurred(GSource source, int flags, int info, Object instance, Object extra)
    {
        _commonSource.eventsOccurred(source, flags, info, instance, extra);
    }




    private static class PickupComparator implements GPickupComparator
    {
        public PickupComparator()
        {
        }


        /**
         * Orders by due time, earliest first, with equal times comparing equal. Explicit
         * comparisons avoid the int overflow that (int)(due1 - due2) would cause for long values
         * far apart.
         */
        public int compare(GPickup p1, GPickup p2)
        {
            long due1 = p1.getDueTime();
            long due2 = p2.getDueTime();
            if (due1 == due2) {
                return 0;
            }
            if (due1 < due2) {
                return -1;
            }
            return 1;
        }
    }

    private interface GPickupComparator extends Comparator<GPickup>
    {
    }


    /**
     * The failed path has no response, so it reports the pickup captured when the call was made;
     * the complete path uses the pickup returned in the response.
     */
    private static class PickupAssignTask extends ApiCall.ApiListenerBase
    {
        private PickupManager _pickupManager;
        private GPickupPrivate _pickup;


        public PickupAssignTask(PickupManager pickupManager, GPickupPrivate pickup)
        {
            //  Cache pertinent objects.
            _enRouteManager = pickupManager._enRouteManager;
            _pickupManager = pickupManager;
            _pickup = pickup;
        }


        public void complete(Object response, Object extra)
        {
            GPickupPrivate pickup = (GPickupPrivate)response;
            _pickupManager.pickupAssignHandler(pickup);
        }


        public void failed(String error)
        {
            _pickupManager.pickupAssignFailed(_pickup, error);
        }
    }


    private static class PhaseUpdateTask extends ApiCall.ApiListenerBase
    {
        private PickupManager _pickupManager;
        private GPickupPrivate _pickup;


        public PhaseUpdateTask(PickupManager pickupManager, GPickupPrivate pickup)
        {
            //  Cache pertinent objects.
            _enRouteManager = pickupManager._enRouteManager;
            _pickupManager = pickupManager;
            _pickup = pickup;
        }


        public void complete(Object response, Object extra)
        {
            GPickupPrivate pickup = (GPickupPrivate)response;
            _pickupManager.pickupPhaseUpdateHandler(pickup);
        }


        public void failed(String error)
        {
            _pickupManager.pickupPhaseUpdateFailed(_pickup, error);
        }
    }


    private static class CompleteTask extends ApiCall.ApiListenerBase
    {
        private PickupManager _pickupManager;
        private GPickupPrivate _pickup;


        public CompleteTask(PickupManager pickupManager, GPickupPrivate pickup)
        {
            //  Cache pertinent objects.
            _enRouteManager = pickupManager._enRouteManager;
            _pickupManager = pickupManager;
            _pickup = pickup;
        }


        public void complete(Object response, Object extra)
        {
            GPickupPrivate pickup = (GPickupPrivate)response;
            _pickupManager.pickupCompletedHandler(pickup);
        }


        public void failed(String error)
        {
            _pickupManager.pickupFailedToCompleteHandler(_pickup, error);
        }
    }


    private static class PickupGetTask extends ApiCall.ApiListenerBase
    {
        private PickupManager _pickupManager;


        public PickupGetTask(PickupManager pickupManager)
        {
            //  Cache pertinent objects.
            _enRouteManager = pickupManager._enRouteManager;
            _pickupManager = pickupManager;
        }


        public void complete(Object response, Object extra)
        {
            GPickup pickup = (GPickup)response;
            _pickupManager.pickupLoaded(pickup);
        }


        public void failed(String error)
        {
            _pickupManager.pickupFailedToLoad(error);
        }
    }


    private static class PickupListTask extends ApiCall.ApiListenerBase
    {
        private PickupManager _pickupManager;


        public PickupListTask(PickupManager pickupManager)
        {
            //  Cache pertinent objects.
            _enRouteManager = pickupManager._enRouteManager;
            _pickupManager = pickupManager;
        }


        public void complete(Object response, Object extra)
        {
            // The list call's response must be a GArray of GPickup; any other type throws
            // ClassCastException here.
            GArray<GPickup> pickups = (GArray<GPickup>)response;
            _pickupManager.orgPickupsLoaded(pickups);
        }


        public void failed(String error)
        {
            _pickupManager.orgPickupsFailedToLoad(error);
        }
    }
}
