package com.briroto.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GActivityListener;
import com.briroto.android.hal.GActivityProvider;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Keeps per-ticket ETA trackers and derives the travel mode from recognised device activity. One
 * event-listener registration, tracked by _listenerRegistered, serves both features.
 */
class DirectionsManagerImpl implements GEventListener, GActivityListener, GDirectionsManagerPrivate
{
	public DirectionsManagerImpl()
	{
		_etaEnabled = false;
		_etaQueryMode = 0;
		_travelMode = 0;
		_activityRecognitionEnabled = false;
		_activityUpdatesRegistered = false;
		_deviceActivity = 0;
		_listenerRegistered = false;
		_paused = false;
	}

	////////////////////////////////////////////////////////////////////////////
	// Public
	////////////////////////////////////////////////////////////////////////////

	public void enableActivityRecognition(boolean enabled)
	{
		// Check manager state.
		if (enabled == _activityRecognitionEnabled ||
			null == _briroto)
		{
			return;
		}

		// Provider exists?
		if (enabled)
		{
			// If the provider is unsupported, enabling is abandoned and
			// _activityRecognitionEnabled stays false.
			if (!initActivityProvider())
			{
				return;
			}

			// Listen to BrirotoEvents so we know when we're sharing.
			if (!_listenerRegistered)
			{
				// The same registration flag is used by startEtaTracking, so the listener is added
				// at most once.
				_briroto.addListener(getEventListener());
				_listenerRegistered = true;
			}
		}

		// Store flag.
		_activityRecognitionEnabled = enabled;

		// Start/stop activity updates based on sharing.
		updateActivityUpdates();
	}

	public boolean isActivityRecognitionEnabled()
	{
		return _activityRecognitionEnabled;
	}

	private void setDeviceActivityInternal(int deviceActivity)
	{
		// A repeated activity or a missing briroto leaves the profile and the post timer
		// untouched.
		if (deviceActivity != _deviceActivity &&
			null != _briroto)
		{
			// Set device activity.
			_deviceActivity = deviceActivity;

			// Update location profile.
			_briroto.getLocationManagerPrivate().updateProfile(false);

			// Reset the post timer unless the device is still (activity 4).
			if (4 != deviceActivity)
			{
				_briroto.getServerPost().resetPostTimer();
			}
		}
	}

	public int getDeviceActivity()
	{
		return _deviceActivity;
	}

	public boolean isDeviceStationary()
	{
		// A stale "still" activity does not count while recognition is off. Unregistering also
		// resets it to 0.
		return _activityRecognitionEnabled && (4 == _deviceActivity);
	}

	public void setTravelMode(int travelMode)
	{
		// Only modes 0, 1, 2, 3 and 5 are accepted. Any other value is ignored without error.
		switch (travelMode)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
			{
				break;
			}

			default:
			{
				return;
			}
		}

		// Store travel mode
		applyTravelMode(travelMode);
	}

	/**
	 * Unlike setTravelMode, this does no validation. It also serves the activity path with mapped
	 * values.
	 */
	private void applyTravelMode(int travelMode)
	{
		// Update travel mode if it's changed.
		if ((travelMode != _travelMode) &&
			(null != _briroto))
		{
			// Store travel mode.
			_travelMode = travelMode;

			// Tell all tickets we are using our own travel mode.
			updateTicketsTravelMode();

			// Resume all trackers.
			resumeEtaTrackers();
		}
	}

	public int getTravelMode()
	{
		return _travelMode;
	}

	public void setEtaQueryMode(int etaQueryMode)
	{
		// Save mode and refresh ticket routes.
		_etaQueryMode = etaQueryMode;
		// Refreshes even when the mode is unchanged.
		refreshEtaForAllTickets();
	}

	public int getEtaQueryMode()
	{
		return _etaQueryMode;
	}

	public GDirections queryDirections(GLatLng origin, GLatLng destination, int travelMode)
	{
		if (null == _briroto ||
			null == origin ||
			null == destination)
		{
			return null;
		}

		// Create Directions.
		GDirectionsPrivate directions = new Directions(_briroto.getTime(), origin, destination, travelMode);

		// Get provider and parameters.
		GPrimitive providerConfig = _briroto.getConfig().getDirectionsProvider();
		// Params are filled only for provider 4, the only source the dispatcher reads them for.
		GPrimitive params = CoreFactory.createPrimitive(2);

		// Provider 4 needs an access token and the base url.
		int src = (int)providerConfig.getLong(Helpers.staticString("src"));
		if (4 == src)
		{
			String access_token = _briroto.getAccessToken();
			if (Helpers.isEmpty(access_token))
			{
				// Returns null before fetchingStarted, so no request is started without a token.
				return null;
			}

			String base_url = _briroto.getBaseUrl();

			// base_url and access_token.
			params.put(CoreFactory.createString("base_url"), base_url);
			params.put(CoreFactory.createString("access_token"), access_token);
		}

		// Start the Directions request.
		directions.fetchingStarted(_briroto);
		// fetchingStarted runs before the job is queued.
		DirectionsJobDispatcher.createDirectionsJob(_briroto.getJobQueue(), providerConfig, params, directions);

		// Client-side requested Directions.
		return directions;
	}

	////////////////////////////////////////////////////////////////////////////
	// Private
	////////////////////////////////////////////////////////////////////////////

	private void startEtaTracking()
	{
		// Create tracker storage.
		if (null == _etaTrackers)
		{
			_etaTrackers = new GHashtable<GTicketPrivate, EtaTracker>();
		}

		// Listen to BrirotoEvents for new, active and inactive tickets.
		if (!_listenerRegistered)
		{
			_briroto.addListener(getEventListener());
			_listenerRegistered = true;
		}

		// Start listening to ticket events.
		refreshEtaForAllTickets();
	}

	private void stopEtaTracking()
	{
		// Stop and remove trackers.
		Enumeration<GTicketPrivate> enumer = _etaTrackers.keys();
		while (enumer.hasMoreElements())
		{
			GTicketPrivate ticket = enumer.nextElement();

			// Remove route and eta.
			if (_briroto.isStarted())
			{
				// ETA and route are cleared on tickets only while briroto is started.
				ticket.updateEta(0, 0, 0, 0, null);
			}

			// Remove ticket from the tracker.
			EtaTracker etaTracker = _etaTrackers.get(ticket);
			etaTracker.removeTicket(ticket);
			etaTracker.stop();
		}
		_etaTrackers.clear();
		_etaTrackers = null;
	}

	public void start(GBrirotoPrivate briroto)
	{
		// Save briroto.
		_briroto = briroto;
		_historyManager = _briroto.getHistoryManager();

		// Start internal eta (eta mode 2).
		_etaEnabled = false;
		if (2 == _briroto.getEtaMode())
		{
			setEtaEnabled(true);
		}
	}

	public void stop()
	{
		// Unregister for activity updates.
		unregisterActivityUpdates();
		// Dropped after unregistering, because unregisterActivityUpdates needs the provider.
		_activityProvider = null;

		// Stop internal eta.
		setEtaEnabled(false);

		// Stop listening to events.
		if (_listenerRegistered)
		{
			_briroto.removeListener(getEventListener());
			_listenerRegistered = false;
		}
		_historyManager = null;

		// Clear briroto.
		_briroto = null;
	}

	public void setEtaEnabled(boolean enabled)
	{
		if (enabled == _etaEnabled)
		{
			return;
		}

		// Start or stop tracking only while briroto is set.
		if (null != _briroto)
		{
			if (enabled)
			{
				startEtaTracking();
			}
			else
			{
				stopEtaTracking();
			}
		}

		// Store flag.
		_etaEnabled = enabled;
	}

	////////////////////////////////////////////////////////////////////////////
	// GActivityListener
	////////////////////////////////////////////////////////////////////////////

	public void activityRecognized(int op, int id)
	{
		Debug.log(3, "[DirectionsManager.activityRecognized] Activity: " + activityName(op));
		// Activity 5 (tilting) is ignored.
		if (5 != op)
		{
			// Store device activity and set it.
			setDeviceActivityInternal(op);

			// Map activity to travel mode.
			int travelMode = mapActivityToTravelMode(op);
			// Activity 4 ("still") maps to the current mode, so applyTravelMode sees no change.
			applyTravelMode(travelMode);
		}
	}

	private int mapActivityToTravelMode(int op)
	{
		// In vehicle, on bicycle and on foot map to travel modes 1, 2 and 3.
		switch (op)
		{
			case 1:
			{
				return 1;
			}

			case 2:
			{
				return 2;
			}

			case 3:
			{
				return 3;
			}

			case 4:
			case 5:
			default:
			{
				// Still, tilting and unknown activities keep the current travel mode instead of
				// resetting it.
				return _travelMode;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// GDirectionsManager
	////////////////////////////////////////////////////////////////////////////

	public void setPaused(boolean paused)
	{
		// Return if no change.
		if (paused == _paused)
		{
			return;
		}

		// Store flag.
		_paused = paused;

		if (!_paused)
		{
			if (_etaEnabled)
			{
				// Resume all trackers.
				Enumeration<GTicketPrivate> enumer = _etaTrackers.keys();
				while (enumer.hasMoreElements())
				{
					GTicketPrivate ticket = enumer.nextElement();
					EtaTracker etaTracker = _etaTrackers.get(ticket);
					etaTracker.setPaused(false);
				}
			}

			// Runs after unpausing each tracker. It is itself a no-op while ETA is disabled or
			// _etaTrackers is null.
			resumeEtaTrackers();
		}
		// Pause all trackers.
		else if (_etaEnabled)
		{
			Enumeration<GTicketPrivate> enumer = _etaTrackers.keys();
			while (enumer.hasMoreElements())
			{
				GTicketPrivate ticket = enumer.nextElement();
				EtaTracker etaTracker = _etaTrackers.get(ticket);
				etaTracker.setPaused(true);
			}
		}
	}

	public boolean isPaused()
	{
		return _paused;
	}

	public void setActive(boolean active)
	{
		// If real-time mode (1), refresh Etas when going foreground/background.
		if (1 == _etaQueryMode)
		{
			refreshEtaForAllTickets();
		}

		// If active, resume trackers.
		if (active)
		{
			resumeEtaTrackers();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// GEventListener
	////////////////////////////////////////////////////////////////////////////

	public void eventsOccurred(GBriroto briroto, int type1, int type0, Object source)
	{
		if (_etaEnabled)
		{
			onBrirotoEvent(briroto, type1, type0, source);
		}
		if (_activityRecognitionEnabled)
		{
			onActivityEvent(briroto, type1, type0, source);
		}
	}

	public void onBrirotoEvent(GBriroto briroto, int type1, int type0, Object source)
	{
		// Briroto events.
		if (1 == type1)
		{
			if (0 != (type0 & 0x20))
			{
				// We can now start recognizing activity.
				updateActivityUpdates();

				// Rebuild Etas based on all tickets we received from server.
				_historyManager.simulateAddedEvents(getEventListener());
			}
			else if (0 != (type0 & 0x8000))
			{
				// New ticket.
				GTicket ticket = (GTicket)source;
				int state = ticket.getState();
				// Only tickets whose state has a bit of 0x12 set are tracked and listened to.
				if (0 != (state & 0x12))
				{
					handleTicketChange(source);
					ticket.addListener(getEventListener());
				}
			}
			else if (0 != (type0 & 0x10000))
			{
				// The ticket is re-evaluated before its listener is removed.
				handleTicketChange(source);
				((GTicket)source).removeListener(getEventListener());
			}
		}
		// Ticket events.
		else if (4 == type1)
		{
			// These flags are tested independently, so one event can re-evaluate the same ticket
			// several times.
			if (0 !=( type0 & 0x40))
			{
				handleTicketChange(source);
			}
			if (0 != (type0 & 8))
			{
				handleTicketChange(source);
			}
			if (0 != (type0 & 0x1000000))
			{
				handleTicketChange(source);
			}
			if (0 != (type0 & 0x4000))
			{
				// Flag 0x4000 matters only in query mode 1.
				if (1 == _etaQueryMode)
				{
					handleTicketChange(source);
				}
			}
			if (0 != (type0 & 2))
			{
				handleTicketChange(source);
				((GTicket)source).removeListener(getEventListener());
			}

			if (0 != (type0 & 1))
			{
				// Ask ticket to update travel mode.
				((GTicketPrivate)source).updateTravelMode(new TravelModeImpl(_travelMode, null));
			}
		}
	}

	public void onActivityEvent(GBriroto briroto, int type1, int type0, Object source)
	{
		// Activity registration is re-evaluated only for type 65538 events.
		if (65538 == type1)
		{
			// Update activity updates.
			if (0 != (type0 & 0x2000))
			{
				updateActivityUpdates();
			}
			if (0 != (type0 & 0x4000))
			{
				updateActivityUpdates();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Private
	////////////////////////////////////////////////////////////////////////////

	private void handleTicketChange(Object source)
	{
		// Track Eta for this ticket.
		handleTicketEtaUpdate((GTicketPrivate)source);
	}

	private void updateTicketsTravelMode()
	{
		// One instance shared by all tickets.
		TravelModeImpl travelMode = new TravelModeImpl(_travelMode, null);

		// Update tickets with new travel mode.
		GArray<GTicket> tickets = _historyManager.getTickets();
		int nCount = tickets.length();
		for (int i = 0;i < nCount;i++)
		{
			GTicketPrivate ticket = (GTicketPrivate)tickets.at(i);
			if (!ticket.isActive())
			{
				// Stops at the first inactive ticket, so active tickets are expected to come first
				// in the history list.
				break;
			}

			ticket.updateTravelMode(travelMode);
		}
	}

	private void resumeEtaTrackers()
	{
		if (!_paused &&
			_etaEnabled &&
			null != _etaTrackers)
		{
			// Refresh each tracker.
			Enumeration<GTicketPrivate> enumer = _etaTrackers.keys();
			while (enumer.hasMoreElements())
			{	
				GTicketPrivate ticket = enumer.nextElement();
				EtaTracker etaTracker = _etaTrackers.get(ticket);
				etaTracker.refreshEta();
			}
		}
	}

	private void handleTicketEtaUpdate(GTicketPrivate ticket)
	{
		if (!_etaEnabled)
		{
			return;
		}
		
		// Should we track this ticket?
		if (shouldTrackTicket(ticket))
		{
			// Is this ticket in a tracker?
			EtaTracker trackerExisting = findTracker(ticket);
			if (null == trackerExisting)
			{
				// Add this ticket to a tracker.
				addTicketToTracker(ticket);
			}
			// Did user change his destination?
			else if (!isSameDestination(ticket.getDestination(), trackerExisting.getDestination()))
			{
				// Move ticket over to the tracker that has the desired destination.
				removeTicketFromTracker(ticket, trackerExisting);
				addTicketToTracker(ticket);
			}
		}
		else
		{
			// Remove ticket from tracker.
			EtaTracker trackerExisting = findTracker(ticket);
			if (null != trackerExisting)
			{
				removeTicketFromTracker(ticket, trackerExisting);

				// ETA fields are blanked by hand only in query mode 1 and only for active tickets.
				if ((1 == _etaQueryMode) &&
					ticket.isActive())
				{
					// Manually null Eta fields.
					ticket.setRoute(null);
					ticket.setEta(0, 0);
				}
			}
		}
	}

	private void refreshEtaForAllTickets()
	{
		// For all active tickets, recalculate Etas based on our Eta mode.
		GArray<GTicket> tickets = _historyManager.getTickets();
		int nCount = tickets.length();
		for (int i = 0; i < nCount; ++i)
		{
			// Update the ticket.
			GTicketPrivate ticket = (GTicketPrivate)tickets.at(i);
			if (!ticket.isActive())
			{
				break;
			}

			// Track Eta for this ticket.
			handleTicketEtaUpdate(ticket);
		}
	}

	private void addTicketToTracker(GTicketPrivate ticket)
	{
		// Tickets whose destinations are within 150 of each other share one tracker. Only a newly
		// created tracker is started.
		EtaTracker tracker = findTrackerForDestination(ticket);
		if (null == tracker)
		{
			tracker = new DestinationEtaTracker(ticket.getDestination());
			tracker.start(_briroto);
		}
		tracker.addTicket(ticket);
		// The map is keyed by ticket, so many keys can point to the same tracker.
		_etaTrackers.put(ticket, tracker);
	}

	private void removeTicketFromTracker(GTicketPrivate ticket, EtaTracker tracker)
	{
		// Remove ticket from tracker.
		tracker.removeTicket(ticket);
		_etaTrackers.remove(ticket);

		// Check if we should keep tracker.
		if (!tracker.hasTickets())
		{
			// A tracker whose last ticket left is stopped. No map entry refers to it any more.
			tracker.stop();
		}
	}

	private boolean shouldTrackTicket(GTicketPrivate ticket)
	{
		// In query mode 0 every active, visible ticket with a destination and a briroto is
		// tracked. Otherwise this also requires an active app or someone watching.
		return (0 == _etaQueryMode
				|| _briroto.isActive()
				|| ticket.isSomeoneWatching())
				&& ticket.isActive()
				&& ticket.isVisible()
				&& null != ticket.getDestination()
				&& null != ticket.getBriroto();
	}

	private EtaTracker findTracker(GTicketPrivate ticket)
	{
		return _etaTrackers.get(ticket);
	}

	private EtaTracker findTrackerForDestination(GTicketPrivate ticketNew)
	{
		// The first match wins. A shared tracker may be examined once per ticket that maps to it.
		Enumeration<GTicketPrivate> enumer = _etaTrackers.keys();
		while (enumer.hasMoreElements())
		{
			// Reuse a tracker whose destination is close enough.
			GTicketPrivate ticketExisting = enumer.nextElement();
			EtaTracker tracker = _etaTrackers.get(ticketExisting);
			if (isSameDestination(ticketNew.getDestination(), tracker.getDestination()))
			{
				return tracker;
			}
		}

		return null;
	}
	
	private boolean isSameDestination(GLatLng a, GLatLng b)
	{
		// The distance is truncated before comparing, so 149.9 becomes 149 and counts as the same
		// destination.
		int dist = (int)Location.distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
		return dist < 150;
	}

	private boolean initActivityProvider()
	{
		if (null == _activityProvider)
		{
			// Create platform activity provider, and set if we have support or not.
			_activityProvider = HalFactory.createActivityProvider(_briroto.getContextHolder().getContext());
		}

		boolean supported = _activityProvider.isSupported();
		// An unsupported provider is discarded so a later enable creates it again.
		if (!supported)
		{
			// Discard provider.
			_activityProvider = null;
		}

		return supported;
	}

	private void updateActivityUpdates()
	{
		// Register or unregister for activity updates.
		if (canRecognizeActivity())
		{
			registerActivityUpdates();
		}
		else
		{
			unregisterActivityUpdates();
		}
	}

	private boolean canRecognizeActivity()
	{
		// Has activity recognition been enabled?
		if (!_activityRecognitionEnabled)
		{
			return false;
		}

		// An activity provider must exist.
		else if (null == _activityProvider)
		{
			return false;
		}

		// Briroto engine must be started and sharing.
		else if (null == _briroto || 
				 !_briroto.isStarted() ||
				 !_briroto.isSharing())
		{
			return false;
		}

		return true;
	}

	private void registerActivityUpdates()
	{
		// Register for callback when a state has been confirmed.
		if (!_activityUpdatesRegistered && null != _activityProvider)
		{
			// Updates are requested with a 30000 interval.
			_activityProvider.registerUpdates(getActivityListener(), 30000L);
			_activityUpdatesRegistered = true;
		}
	}

	private void unregisterActivityUpdates()
	{
		// Remove callbacks for state changes.
		if (_activityUpdatesRegistered && null != _activityProvider)
		{
			_activityProvider.removeUpdates(getActivityListener());
			_activityUpdatesRegistered = false;

			// Clear out any old state.
			_deviceActivity = 0;
			_travelMode = 0;
		}
	}

	private static String activityName(int op)
	{
		switch (op)
		{
			case 1:
			{
				return Helpers.staticString("in_vehicle");
			}

			case 2:
			{
				return Helpers.staticString("on_bicycle");
			}

			case 3:
			{
				return Helpers.staticString("on_foot");
			}

			case 4:
			{
				return Helpers.staticString("still");
			}

			case 5:
			{
				return Helpers.staticString("tilting");
			}

			default:
			{
				return Helpers.staticString("unknown");
			}
		}
	}

	private GEventListener getEventListener()
	{
		return Helpers.wrapThis(this);
	}

	private GActivityListener getActivityListener()
	{
		return Helpers.wrapThis(this);
	}

	////////////////////////////////////////////////////////////////////////////
	// Data
	////////////////////////////////////////////////////////////////////////////

	private GBrirotoPrivate		_briroto;
	private GActivityProvider	_activityProvider;

	private boolean				_etaEnabled;
	private int					_etaQueryMode;
	private int					_travelMode;

	private boolean				_activityRecognitionEnabled;
	private boolean				_activityUpdatesRegistered;
	private int					_deviceActivity;

	private GHashtable<GTicketPrivate, EtaTracker> _etaTrackers;
	private GHistoryManager		_historyManager;
	private boolean				_listenerRegistered;
	private boolean				_paused;
}
