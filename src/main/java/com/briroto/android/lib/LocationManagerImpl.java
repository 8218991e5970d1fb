package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

class LocationManagerImpl implements GLocationManagerPrivate
{
	private static final int DEFAULT_ACCURACY = 200;
	private static final int ACCURACY_THRESHOLD = 100;
	private static final int ACCURACY_MULTIPLIER = 2; // Allow accuracy to be 2x less than requested
	private static final long MAX_LOCATION_AGE_MS = 30 * 60 * 1000;

	public LocationManagerImpl()
	{
		resetProfiles();
		initAccuracy();
	}

	@Override
	public GLocation getLocation()
	{
		if ((null == _lastLocation) && (null != _briroto)) {
			// Fall back to the provider's last known location.
			GLocation lastKnownLocation = _locationProvider.getLastKnownLocation();
			return isUsableLocation(lastKnownLocation) ? lastKnownLocation : null;
		}
		return _lastLocation;
	}

	@Override
	public int startLocation()
	{
		// Increment reference count.
		m_locationCounter++;
		int counter = m_locationCounter;

		// Check if the counter just incremented and if so, report
		// a state change to the app so that the location icon can be shown.
		if (1 == counter) {
			if (null != _briroto) {
				_briroto.startStopLocation();
			}
		}
	
		Debug.log(1, "[LocationManager.startLocation] Counter: " + Helpers.toString(counter));
		return counter;
	}

	@Override
	public int stopLocation(boolean kill)
	{
		// Check the current counter and decrement it.
		int counter = m_locationCounter;
		if (0 == counter) {
			return -1;
		} else if (kill) {
			counter = 0;
			m_locationCounter = 0;
		} else {
			counter--;
			m_locationCounter = counter;
		}
		
		// Check if the counter just hit zero and if so,
		// report a state change to the app so that the
		// location icon can be hidden.
		if (0 == counter) {
			if (null != _briroto) {
				_briroto.startStopLocation();
			}
		}
		
		Debug.log(1, "[LocationManager.stopLocation] Counter: " + Helpers.toString(counter));
		return counter;
	}

	@Override
	public void setLocationProvider(GLocationProvider provider)
	{
		// Check for a null provider.
		if (provider == null) {
			return;
		}

		// Check if already running.
		boolean running = _running;

		// Check if location provider already exists.
		if (null != _locationProvider) {
			// Stop the previous location provider.
			stopProvider(false);

			// Remove the listener from the old provider.
			_locationProvider.setLocationListener(null);
		}
		
		// Store the location provider.
		_locationProvider = provider;

		// Make sure the location provider is not running.
		_locationProvider.stop();
		
		// Set the listener for location updates.
		_locationProvider.setLocationListener(Helpers.wrapThis(this));

		// Reapply the current profile.
		updateProfile(true);

		// Check if we should start the location again.
		if (running) {
			startProvider();
		}
	}

	@Override
	public void setProximityProvider(GProximityProvider provider)
	{
		// Check for a null provider.
		if (provider == null) {
			return;
		}

		// Check if proximity provider already exists.
		GArray<GRegion> regions = null;
		if (null != _proximityProvider) {
			// Remove listener from old provider.
			_proximityProvider.setProximityListener(null);

			// Fetch the regions from the old provider.
			regions = _proximityProvider.detachRegions();
		}

		// Store the proximity provider.
		_proximityProvider = provider;

		// Set the listener for proximity updates.
		_proximityProvider.setProximityListener(Helpers.wrapThis(this));

		// Recreate the regions on the new provider.
		if (null != regions) {
			_proximityProvider.startMonitoring(regions);
		}

		// Reapply the last location to the new provider.
		if (null != _lastLocation) {
			_proximityProvider.locationChanged(_lastLocation);
		}
	}

	@Override
	public int getLocationState()
	{
		return _locationState;
	}

	@Override
	public void enableFiltering(boolean enable)
	{
		_filteringEnabled = enable;
	}

	@Override
	public boolean isFilteringEnabled()
	{
		return _filteringEnabled;
	}

	@Override
	public void handleGeofence(String id, int eventType)
	{
		// Check if we have a briroto object and a known event type.
		if ((null != _briroto) && !Helpers.isEmpty(id) && ((1 == eventType) || (2 == eventType))) {
			_briroto.getTriggersManager();

			// Create a temporary region and report the entry or exit.
			GRegion region = CoreFactory.createRegion(Double.NaN, Double.NaN, Double.NaN, id);
			int mask = (1 == eventType) ? 16 : 32;
			eventsOccurred(_briroto, 8, mask, region);
		}
	}

	@Override
	public void start(GBrirotoPrivate briroto)
	{
		_briroto = briroto;
		_correctedTime = _briroto.getCorrectedTime();
		_batteryManager = ((GBatteryManagerPrivate)_briroto.getBatteryManager());

		_configListener = new ConfigListener();
		GConfigPrivate config = (GConfigPrivate)_briroto.getConfig();
		config.addListener(_configListener);

		GContextHolder contextHolder = _briroto.getContextHolder();
		setLocationProvider(HalFactory.createLocationProvider(contextHolder.getContext()));
		
		boolean brirotoProximity = config.useBrirotoProximity();
		GProximityProvider provider = (brirotoProximity ?
			new LocalProximityProvider(_briroto.getHandler()) :
			HalFactory.createProximityProvider(contextHolder.getContext()));
		setProximityProvider(provider);
	}

	@Override
	public void stop()
	{
		((GConfigPrivate)_briroto.getConfig()).removeListener(_configListener);

		_configListener = null;

		stopProvider(true);
		resetProfiles();

		_sink.removeAllListeners();
		_batteryManager = null;
		_correctedTime = null;
		_briroto = null;
	}

	@Override
	public void setActive(boolean active)
	{
		updateProfile(false);
	}

	@Override
	public void restartProvider()
	{
		// On iOS only restart while the app is active.
		if (!Platform.getOsName().equals("ios") || _briroto.isActive()) {
			// Check if we are currently running.
			// If so, restart the location provider.
			if (_running) {
				stopProvider(false);
				startProvider();
			}
		}
	}

	@Override
	public void startMonitoring(GRegion region)
	{
		_proximityProvider.startMonitoring(region);
	}

	@Override
	public void stopMonitoring(GRegion region)
	{
		_proximityProvider.stopMonitoring(region);
	}

	@Override
	public void startStopLocation(boolean force)
	{
		// Check if the manager is started.
		if (null != _briroto) {
			updateRunState(force);
			updateProfile(false);
		}
	}

	@Override
	public GLocationProvider getLocationProvider()
	{
		return _locationProvider;
	}

	@Override
	public GProximityProvider getProximityProvider()
	{
		return _proximityProvider;
	}

	public boolean isLocationAllowed(int mode, boolean force)
	{
		// Mode 0 runs only while location is requested.
		return (_batteryManager.isBatteryOk() && ((0 == mode && m_locationCounter > 0) || force));
	}

	private void updateRunState(boolean force)
	{
		GLocationProfile profile = _currentProfile;
		int mode = (null != profile) ? profile.getMode() : (_briroto.isActive() ? 0 : 1);
		if (isLocationAllowed(mode, force)) {
			startProvider();
		} else {
			stopProvider(true);
		}
	}

	private void startProvider()
	{
		if (!_running) {
			_running = true;
			Debug.log(3, "[LocationManager] Started");
			_locationProvider.start();
			_proximityProvider.locationChanged(_lastLocation);
		}
	}

	private void stopProvider(boolean clear)
	{
		if (_running) {
			_running = false;
			Debug.log(3, "[LocationManager] Stopped");
			_locationProvider.stop();
			_lastLocation = null;
			_locationUpdated = false;
			if (clear) {
				eventsOccurred(_briroto, 8, 512, null);
			}
		}
	}

	private void resetProfiles()
	{
		_profiles = new GVector<GLocationProfile>();
		_profileIndex = -1;
		_currentProfile = null;
	}

	@Override
	public void enableProfiles(boolean enable)
	{
		if (enable) {
			// Exit if profiles already exist.
			if (0 != _profiles.size()) {
				return;
			}

			// Populate the profiles.
			for (int ii = 0; ii < 4; ++ii) {
				GLocationProfile profile = HalFactory.createLocationProfile(ii);
				_profiles.addElement(profile);
			}

			// Update location as needed.
			updateProfile(true);
		} else {
			// Exit if profiles do not exist.
			if (0 == _profiles.size()) {
				return;
			}

			// Reset the profiles.
			resetProfiles();

			// Update location as needed.
			applyCurrentProfile();
		}
	}

	@Override
	public boolean areProfilesEnabled()
	{
		return (0 != _profiles.size());
	}

	@Override
	public boolean updateProfile(GLocationProfile profile)
	{
		// Check the profile.
		int index = profile.getProfile();
		if ((index < 0) || (index >= _profiles.size())) {
			return false;
		}

		// Replace any prior profile that is stored.
		_profiles.setElementAt(profile, index);

		// Check if this is the currently selected profile.
		if ((index == _profileIndex) && ((null == _currentProfile) || !_currentProfile.equals(profile))) {
			// Profile is updated.
			_currentProfile = profile;
			applyCurrentProfile();
		}
		return true;
	}

	@Override
	public GLocationProfile getCurrentProfile()
	{
		return _currentProfile;
	}

	@Override
	public GLocationProfile getProfile(int index)
	{
		return ((index >= 0) && (index < _profiles.size())) ? _profiles.elementAt(index) : null;
	}

	@Override
	public void updateProfile(boolean force)
	{
		// Skip if there are no profiles.
		if (0 == _profiles.size()) {
			return;
		}

		// Compute the index for the profile.
		int newIndex = computeProfileIndex();

		// Skip update if not a new profile.
		if ((newIndex != _profileIndex) || force) {
			// Display debug info about the new profile.
			Debug.log(3, "[LocationManager.updateProfile] New profile: " + Helpers.toString(newIndex));

			// Update the index and fetch the profile object.
			_profileIndex = newIndex;
			_currentProfile = _profiles.elementAt(newIndex);

			// Always apply the latest profile.
			applyCurrentProfile();

			// Notify the diagnostics manager about the change.
			_briroto.getDiagnosticsManager().logEvent(Helpers.staticString("location"), Helpers.staticString("profile"), Helpers.toString(newIndex));
			((GBatteryManagerPrivate)_briroto.getBatteryManager()).logBatteryEvent(null);

			// Notify about the profile change.
			eventsOccurred(_briroto, 8, 256, _currentProfile);
		}
	}

	private int computeProfileIndex()
	{
		// Compute the active index.
		int profile;
		GHistoryManagerPrivate historyManager = (GHistoryManagerPrivate)_briroto.getHistoryManager();
		if (historyManager.anyActive(false)) {
			// Check if high posting rate.
			if (_briroto.getServerPost().isServerPostRateHigh()) {
				// Check if high or low precision is needed.
				GConfigPrivate config = _briroto.getConfigPrivate();
				if (!config.isAccuracyStationaryLow() || !_briroto.getDirectionsManager().isDeviceStationary()) {
					// Use high precision for high posting rates.
					profile = 3;
				} else {
					// Go ahead and use low precision for stationary.
					profile = 2;
				}
			} else {
				// Check if high precision needed while plugged.
				GConfigPrivate config = _briroto.getConfigPrivate();
				GBatteryManagerPrivate batteryManager = _briroto.getBatteryManagerPrivate();
				boolean pluggedHigh = config.isAccuracyPluggedHigh() && batteryManager.getProvider().isPlugged();

				// Check if foreground or background for despatch.
				if ((_briroto.isActive() && (m_locationCounter > 0)) || pluggedHigh) {
					// Use high precsion for immediate despatch.
					profile = 3;
				} else {
					// Use low precision for delayed despatch.
					profile = 2;
				}
			}
		} else if (_briroto.isActive()) {
			// Use foreground for tracking.
			profile = 1;
		} else {
			// Use background for tracking.
			profile = 0;
		}
		return profile;
	}

	private void applyCurrentProfile()
	{
		// Update run state.
		updateRunState(_briroto.isSharing());

		// Pass the profile to the location provider.
		_locationProvider.applyProfile(_currentProfile);

		// Update the maximum accuracy.
		updateMaxAccuracy(_currentProfile);
	}

	@Override
	public void locationChanged(GLocation location)
	{
		// Adjust the flag to know that a location was tracked.
		_locationUpdated = true;

		// Determine if the location is usable.
		boolean usable = isUsableLocation(location);

		// Process the location.
		processLocation(location, usable);
	}

	@Override
	public void stateChanged(int state)
	{
		// Check for state change.
		GBrirotoPrivate briroto = _briroto;
		if ((null == briroto) || (state == _locationState)) {
			return;
		}
		_locationState = state;

		// Notify listeners about the state change.
		eventsOccurred(briroto, 8, 1, null);

		// Notify the diagnostics manager about the change.
		String str;
		switch (_locationState) {
		case 3:
			str = Helpers.staticString("acquired");
			break;
		case 2:
			str = Helpers.staticString("denied");
			break;
		case 4:
			str = Helpers.staticString("error");
			break;
		default:
			str = Helpers.staticString("undetermined");
			break;
		}
		_briroto.getDiagnosticsManager().logEvent(Helpers.staticString("location"), Helpers.staticString("state"), str);
	}

	@Override
	public void regionEntered(GRegion region)
	{
		// Check for briroto object.
		if (null != _briroto) {
			// Notify about the entry.
			eventsOccurred(_briroto, 8, 16, region);
		}
	}

	@Override
	public void regionLeft(GRegion region)
	{
		// Check for briroto object.
		if (null != _briroto) {
			// Notify about the exit.
			eventsOccurred(_briroto, 8, 32, region);
		}
	}

	protected void processLocation(GLocation location, boolean usable)
	{
		// Check if the library is started.
		if (null == _briroto) {
			return;
		}

		// Send the location back to the main thread.
		if (!_briroto.getHandler().isMainThread()) {
			Debug.log(3, "[LocationManager] Worker thread location");
			_briroto.getHandler().post(new LocationPostTask(Helpers.wrapThis(this), location, usable));
			return;
		}

		// Retry queued jobs.
		_briroto.getJobQueue().retryAll(false);

		// Process the location.
		if (usable) {
			// Process the location in the core.
			storeLocation(location);
		} else {
			// Reject the invalid location.
			rejectLocation(location);
		}
	}

	private void storeLocation(GLocation location)
	{
		// Store the location locally.
		Debug.dumpLocation(location);
		_lastLocation = location;
		_proximityProvider.locationChanged(_lastLocation);

		// Process the location in the core.
		_briroto.addLocation(location);
	}

	private void rejectLocation(GLocation location)
	{
		// Notify core that location is rejected.
		_briroto.declineLocation(location);
	}

	private void initAccuracy()
	{
		_maxAccuracy = DEFAULT_ACCURACY;
	}

	private void updateMaxAccuracy(GLocationProfile profile)
	{
		// Get accuracy/distance from current profile.
		double effectiveAccuracy = ACCURACY_THRESHOLD;
		if (null != profile) {
			double profileAccuracy = profile.getAccuracy();
			if (profileAccuracy > ACCURACY_THRESHOLD) {
				effectiveAccuracy = profileAccuracy;
			} else {
				double profileDistance = profile.getDistance();
				if (profileDistance > ACCURACY_THRESHOLD) {
					effectiveAccuracy = profileDistance;
				}
			}
		}

		// Update the maximum accuracy to be twice that of accuracy or distance.
		_maxAccuracy = (effectiveAccuracy <= ACCURACY_THRESHOLD) ? DEFAULT_ACCURACY :
			(ACCURACY_MULTIPLIER * effectiveAccuracy);
	}

	private boolean isUsableLocation(GLocation location)
	{
		// Check if the location exists but hasn't been rejected.
		if ((null != location) && location.hasLocation()) {
			// Check if filtering is disabled.
			if (!_filteringEnabled) {
				return true;
			}

			// Check the location quality.
			return checkLocationQuality((GLocationPrivate)location);
		}
		return false;
	}

	private boolean checkLocationQuality(GLocationPrivate location)
	{
		// Get the current time.
		long time = _correctedTime.getTime();

		// Check the location for basic quality.
		if (_locationUpdated) {
			if (null != _lastLocation) {
				// Compute the accuracies and the distance between the locations.
				int lhacc = (int)location.getHAccuracy();
				int plhacc = (int)_lastLocation.getHAccuracy();
				double distance = location.distanceTo(_lastLocation);
				boolean close = (distance < (lhacc + plhacc));

				// Throw out the point if it is not close to the old location
				// but has accuracy that is worse than a certain distance.
				if ((lhacc > _maxAccuracy) && !close) {
					Debug.log(3, "[LocationManager] Bad location (hacc)");
					return false;
				}

				// Compute the client-side speed that has occurred between points.
				// Note: 357.6319885253906231679797149658204 ~= 800 mph ~= mach 1.6
				double cspeed = distance * 1000.0 / (time - _lastLocation.getTime());
				if (cspeed > 357.631988525390625) {
					Debug.log(3, "[LocationManager] Bad location (cspeed)");
					return false;
				}
			}
		} else if ((time - location.getTime()) > MAX_LOCATION_AGE_MS) {
			Debug.log(3, "[LocationManager] Old location");
			return false;
		}

		// Adjust the corrected location time for accuracy.
		location.setTime(time);

		// If there is no idea about speed or there is a suspiciously high speed,
		// remove it entirely from the location.
		// Note: 357.6319885253906231679797149658204 ~= 800 mph ~= mach 1.6
		float speed = location.getSpeed();
		if ((speed < 0.0) || (speed > 357.631988525390625)) {
			location.setSpeed(Float.NaN);
			Debug.log(3, "[LocationManager] Invalid speed");
		}

		// Location has passed checks.
		return true;
	}

	@Override
	public boolean addListener(GEventListener listener)
	{
		return _sink.addListener(listener);
	}

	@Override
	public boolean removeListener(GEventListener listener)
	{
		return _sink.removeListener(listener);
	}

	@Override
	public GArray<GEventListener> getListeners()
	{
		return _sink.getListeners();
	}

	@Override
	public void eventsOccurred(GBriroto briroto, int eventCategory, int eventMask, Object eventSource)
	{
		_sink.eventsOccurred(Helpers.wrapThis(this), briroto, eventCategory, eventMask, eventSource);
	}

	@Override
	public boolean hasContext(long key)
	{
		return _sink.hasContext(key);
	}

	@Override
	public void associateContext(long key, Object instance)
	{
		_sink.associateContext(key, instance);
	}

	@Override
	public Object getContext(long key)
	{
		return _sink.getContext(key);
	}

	@Override
	public void clearContext(long key)
	{
		_sink.clearContext(key);
	}

	@Override
	public Enumeration<Long> getContextKeys()
	{
		return _sink.getContextKeys();
	}

	@Override
	public void deriveContext(GEventSink parent)
	{
		_sink.deriveContext(parent);
	}

	private static class ConfigListener implements GEventListener
	{
		@Override
		public void eventsOccurred(GBriroto briroto, int category, int mask, Object source)
		{
			// Check if something user-visible changed.
			if ((mask&2) != 0) {
				GBrirotoPrivate briroto_p = (GBrirotoPrivate)briroto;
				briroto_p.startStopLocation();
			}
		}
	}

	private static class LocationPostTask implements Runnable
	{
		public LocationPostTask(LocationManagerImpl locationManager, GLocation location, boolean usable)
		{
			_locationManager = locationManager;
			_location = location;
			_usable = usable;
		}

		@Override
		public void run()
		{
			_locationManager.processLocation(_location, _usable);
		}
		
		private LocationManagerImpl _locationManager;
		private GLocation _location;
		private boolean _usable;
	}

	private CommonSink _sink = new CommonSink(Helpers.staticString("LocationManager"));
	private GBrirotoPrivate _briroto;
	private GCorrectedTime _correctedTime;
	private GBatteryManagerPrivate _batteryManager;
	private GLocationProvider _locationProvider;
	private GProximityProvider _proximityProvider;
	private ConfigListener _configListener;
	private GLocation _lastLocation;
	private GVector<GLocationProfile> _profiles;
	private GLocationProfile _currentProfile;
	private double _maxAccuracy;
	private int _profileIndex;
	private int m_locationCounter = 0;
	private boolean _filteringEnabled = true;
	private boolean _locationUpdated = false;
	private int _locationState = 1;
	private boolean _running = false;
}
