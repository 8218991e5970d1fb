package com.briroto.android.hal;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.LocationProfile;

import java.util.List;

/**
 * Location provider built on the platform LocationManager. It runs up to three listeners (GPS,
 * network, passive) chosen by the profile's source bits. All their fixes pass through
 * isBetterLocation before reaching the client. The provider state is merged from the separate
 * network and GPS states.
 */
class LocationManagerProvider implements GLocationProvider
{
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_SEARCHING = 0;
    public static final int STATE_ERROR = 0;
    public static final int STATE_STOPPED = 0;
    public static final int STATE_AVAILABLE = 0;
    public static final int STATE_PAUSED = 0;

    public LocationManagerProvider(Context context)
    {
        m_context = context;
        // Network, GPS and merged state all start at 1. updateState maps two equal sub-states
        // straight to that value.
        m_state = 1;
        m_networkState = 1;
        m_gpsState = 1;
        // The Handler binds to the constructing thread's looper, so both timers run their
        // callbacks on that thread.
        m_handler = new Handler();
        m_lastLocation = null;
        m_gpsFixed = false;

        // Apply default profile
        applyProfile(null);
    }

    //========================================================================
    // GLocationProvider Methods
    //========================================================================

    /**
     * Starts location provider. Note that if providers are disabled, then
     * they will be ignored.
     */
    public void start()
    {
        // Only if we need to
        if (null != m_locationManager)
        {
            // A non-null location manager is the "started" marker, so a second start() does
            // nothing.
            return;
        }

        // Without fine or coarse permission nothing is registered. The permission timer rechecks
        // every 15 s and calls start() again once permission is granted.
        if (!hasLocationPermission(m_context)) {
            startPermissionTimer(this);
            return;
        }

        // Wrap start with error handling
        try {
            // Start order matters. If GPS already has a fix, startNetwork returns early because
            // m_gpsFixed blocks it.
            m_locationManager = (LocationManager)m_context.getSystemService(Context.LOCATION_SERVICE);
            startGps();
            startNetwork();
            startPassive();
        } catch (Throwable ex) {
            Debug.ex(ex, false);
            // Any failure unwinds the listeners already registered and clears the manager, so a
            // later start() can retry from scratch.
            stop();
        }
    }

    /**
     * Stops location provider.
     */
    public void stop()
    {
        // Runs even when never started, so a pending permission retry cannot restart the provider
        // after stop().
        stopPermissionTimer();

        if (null != m_locationManager)
        {
            // Wrap stop with error handling
            try {
                stopNetwork();
                stopGps();
                stopPassive();
            } catch (Throwable ex) {
                Debug.ex(ex, false);
            }

            // Cleared even if removal threw, so isStarted() reports false and start() can register
            // fresh listeners.
            m_locationManager = null;
        }
    }

    /**
     * Checks to see if provider has been started.
     */
    public boolean isStarted()
    {
        return (null != m_locationManager) ? true : false;
    }

    /**
     * Returns last known location from provider
     */
    public GLocation getLastKnownLocation()
    {
        if (!hasLocationPermission(m_context)) {
            return null;
        }

        Location bestLocation = null;

        try {
            // Uses its own LocationManager lookup, so this works whether or not the provider is
            // started.
            LocationManager lm = (LocationManager)m_context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are queried. Their cached fixes are ranked with the same
            // rules used for live updates.
            List<String> matchingProviders = lm.getProviders(true);

            for (String provider: matchingProviders)
            {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && isBetterLocation(location, bestLocation))
                {
                    bestLocation = location;
                }
            }
        } catch (Throwable ex) {
        }

        // Any exception keeps the best fix found up to that point; null means no provider had a
        // usable fix.
        return (bestLocation != null) ? toGLocation(bestLocation) : null;
    }

    /**
     * Specifies location listener to use.
     */
    public void setLocationListener(GLocationListener listener)
    {
        m_listener = listener;
    }

    /**
     * Applies given profile to current provider.
     */
    public void applyProfile(GLocationProfile profile)
    {
        m_profile = profile;

        // Read in profile
        if (null != m_profile)
        {
            // Source is a bitmask: 1 = network, 2 = GPS, 4 = passive. For example, source 3
            // enables network and GPS only.
            int source = m_profile.getSource();
            m_useNetwork = (0 != (source & 1)) ? true : false;
            m_useGps = (0 != (source & 2)) ? true : false;
            m_usePassive = (0 != (source & 4)) ? true : false;
        }
        else
        {
            // With no profile, the defaults are network and GPS on and passive off. Frequency and
            // distance then fall back to 0 in startGps.
            m_useNetwork = true;
            m_useGps = true;
            m_usePassive = false;
        }

        // Apply new profile
        restartProviders();
    }

    /**
     * Creates a profile with the specified profile template.
     *
     * @param profile template
     */
    public static GLocationProfile createProfile(int profile)
    {
        // All four templates ask for network and GPS (source 3), priority 100, and no distance or
        // time throttling. Template 0 differs only by using mode 1. Any other value returns null,
        // which applyProfile treats as the default profile.
        switch(profile)
        {
            case 0:
            {
                LocationProfile p = new LocationProfile();
                p.setProfile(profile);
                p.setMode(1);
                p.setSource(3);
                p.setPriority(100);
                p.setDistance(0.0);
                p.setFrequency(0);
                return p;
            }

            case 1:
            {
                LocationProfile p = new LocationProfile();
                p.setProfile(profile);
                p.setMode(0);
                p.setSource(3);
                p.setPriority(100);
                p.setDistance(0.0);
                p.setFrequency(0);
                return p;
            }

            case 2:
            {
                LocationProfile p = new LocationProfile();
                p.setProfile(profile);
                p.setMode(0);
                p.setSource(3);
                p.setPriority(100);
                p.setDistance(0.0);
                p.setFrequency(0);
                return p;
            }

            case 3:
            {
                LocationProfile p = new LocationProfile();
                p.setProfile(profile);
                p.setMode(0);
                p.setSource(3);
                p.setPriority(100);
                p.setDistance(0.0);
                p.setFrequency(0);
                return p;
            }
        }

        return null;
    }

    //========================================================================
    // Class Methods
    //========================================================================

    /**
     * Invoked to report a location result to the client.
     *
     * @param tag        Debug tag.
     * @param location   New location.
     */
    protected boolean reportLocation(String tag, Location location)
    {
        // Without a listener the fix is dropped and not kept as m_lastLocation. It therefore
        // cannot suppress a later fix.
        if (null == m_listener)
        {
            return false;
        }

        // Determine if this fix is any better than the current one
        if (!isBetterLocation(location, m_lastLocation))
        {
            // Returning false tells the listeners not to move their state to 3.
            return false;
        }

        // Report location up to client
        m_lastLocation = location;
        GLocation gLocation = toGLocation(location);
        m_listener.locationChanged(gLocation);
        return true;
    }

    public static GLocation toGLocation(Location location)
    {
        // Fields the platform fix lacks become NaN rather than 0. Altitude is narrowed from double
        // to float, and the last field is always NaN.
        GLocation gLocation = new com.briroto.android.lib.Location(
            location.getTime(),
            location.getLatitude(),
            location.getLongitude(),
            location.hasSpeed() ? location.getSpeed() : Float.NaN,
            location.hasBearing() ? location.getBearing() : Float.NaN,
            location.hasAltitude() ? (float)location.getAltitude() : Float.NaN,
            location.hasAccuracy() ? location.getAccuracy() : Float.NaN,
            Float.NaN);
        return gLocation;
    }

    /**
     * Set current location provider state based on location source.
     *
     * @param state   New state.
     */
    private void setState(int state)
    {
        // The listener is notified only on an actual change of the merged state.
        if (state == m_state) {
            return;
        }
        m_state = state;
        if (m_listener != null) {
            m_listener.stateChanged(m_state);
        }
    }

    private void updateState()
    {
        // Merge rule: equal sub-states pass through. Otherwise 3 wins, then 1, else 4. For
        // example, network 3 with GPS 2 gives 3, and network 2 with GPS 4 gives 4.
        if (m_networkState == m_gpsState) {
            setState(m_gpsState);
        } else if (3 == m_networkState || 3 == m_gpsState) {
            setState(3);
        } else if (1 == m_networkState || 1 == m_gpsState) {
            setState(1);
        } else {
            setState(4);
        }
    }

    /**
     * Once a source has delivered an accepted fix (state 3), an "enabled" or "available" report
     * cannot push it back to 1. Moves to 2 or 4 still apply.
     */
    protected void setNetworkState(int state)
    {
        // Ignore a change from state 3 back to state 1
        if ((state != m_networkState) && (1 != state || 3 != m_networkState)) {
            m_networkState = state;
            updateState();
        }
    }

    protected void setGpsState(int state)
    {
        // Ignore a change from state 3 back to state 1
        if ((state != m_gpsState) && (1 != state || 3 != m_gpsState)) {
            m_gpsState = state;
            updateState();
        }
    }

    /**
     * Either fine or coarse permission is enough to register any of the listeners.
     */
    public static boolean hasLocationPermission(Context context) {
        return AndroidContextHolder.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                || AndroidContextHolder.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
    }

    /**
     * Startups network location provider.
     */
    protected void startNetwork()
    {
        // Only if we have to
        if (m_gpsFixed
            || (null != m_networkListener)
            || !m_useNetwork)
        {
            // Network updates are skipped while GPS has an accepted fix. The GPS idle timer clears
            // m_gpsFixed to let this run again.
            return;
        }

        // Create and start new network listener
        m_networkListener = new NetworkListener();
        // A time and distance of 0 request every update the network provider produces.
        m_networkListener.startUpdates(m_locationManager, 0, 0);
    }

    /**
     * Shutdowns network location provider.
     */
    protected void stopNetwork()
    {
        // Stop existing network listener
        if (null != m_networkListener)
        {
            m_networkListener.stopUpdates(m_locationManager);
            m_networkListener = null;
        }
    }

    protected void startPassive()
    {
        if (null != m_passiveListener || !m_usePassive)
        {
            return;
        }

        m_passiveListener = new PassiveListener();
        m_passiveListener.startUpdates(m_locationManager, 0, 0);
    }

    protected void stopPassive()
    {
        if (null != m_passiveListener)
        {
            m_passiveListener.stopUpdates(m_locationManager);
            m_passiveListener = null;
        }
    }

    /**
     * Startup gps location provider.
     */
    protected void startGps()
    {
        // Only if we have to
        if ((null != m_gpsListener) || !m_useGps)
        {
            return;
        }

        // Frequency is the minimum time between updates in milliseconds and distance the minimum
        // move in metres; 0 and 0 mean no throttling.
        long frequency = 0;
        float distance = 0.0f;

        // Get current profile
        if (null != m_profile)
        {
            frequency = m_profile.getFrequency();
            distance = (float)m_profile.getDistance();
        }

        // Create and start new GPS listener
        m_gpsListener = new GpsListener();
        m_gpsListener.startUpdates(m_locationManager, frequency, distance);
    }

    /**
     * Shutdown gps location provider.
     */
    protected void stopGps()
    {
        // Stop existing GPS listener
        if (null != m_gpsListener)
        {
            m_gpsListener.stopUpdates(m_locationManager);
            m_gpsListener = null;
        }
    }

    /**
     * Starts idle timer.
     */
    protected void startIdleTimer()
    {
        if (null == m_gpsIdleTimer)
        {
            Debug.log(1, "[LocationProvider] Starting location timer");
            m_gpsIdleTimer = new GpsIdleTimer();
            // postDelayed fails only if the looper is exiting. Clearing the field then lets a
            // later call arm the timer again.
            if (!m_handler.postDelayed(m_gpsIdleTimer, 10 * 1000)) {
                m_gpsIdleTimer = null;
            }
        }
    }

    /**
     * Stops idle timer.
     */
    protected void stopIdleTimer()
    {
        if (null != m_gpsIdleTimer)
        {
            Debug.log(1, "[LocationProvider] Stopping location timer");
            m_handler.removeCallbacks(m_gpsIdleTimer);
            m_gpsIdleTimer = null;
        }
    }

    protected void startPermissionTimer(GLocationProvider provider)
    {
        if (null == m_permissionTimer)
        {
            Debug.log(1, "[LocationProvider] Starting permission timer");
            m_permissionTimer = new PermissionTimer(provider);
            // Same single-instance rule as the idle timer, with a 15 s delay between permission
            // checks.
            if (!m_handler.postDelayed(m_permissionTimer, 15 * 1000)) {
                m_permissionTimer = null;
            }
        }
    }

    protected void stopPermissionTimer()
    {
        if (null != m_permissionTimer)
        {
            Debug.log(1, "[LocationProvider] Stopping permission timer");
            m_handler.removeCallbacks(m_permissionTimer);
            m_permissionTimer = null;
        }
    }

    /**
     * Restarts location providers based on currently active profile.
     */
    protected void restartProviders()
    {
        // Stop gps, network and passive
        stopGps();
        // Listeners are stopped unconditionally so a profile change takes effect. Start only
        // happens if start() has already run.
        stopNetwork();
        stopPassive();

        // The previous fix is forgotten so the first fix under the new profile is always accepted.
        m_lastLocation = null;

        // If we have a valid location manager, then restart based on current profile
        if (null != m_locationManager)
        {
            startGps();
            startNetwork();
            startPassive();
        }
    }

    //========================================================================
    // Location Utility Methods
    //========================================================================

    /**
     * Determines whether one Location reading is better than the current Location fix.
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     * @return True if the new Location is better than the current one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        if (null == currentBestLocation)
        {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // A two-minute gap overrides accuracy in either direction. For example, a fix 121 s newer
        // always wins and one 121 s older always loses.
        boolean isSignificantlyNewer = timeDelta > LOCATION_MAX_AGE_MS;
        boolean isSignificantlyOlder = timeDelta < -LOCATION_MAX_AGE_MS;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer)
        {
            return true;
        }

        // If the new location is more than two minutes older, it must be worse
        if (isSignificantlyOlder)
        {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int distanceDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
        // The accuracy difference is truncated to whole metres. For example, 30.9 against 30.2
        // gives 0, so neither is more nor less accurate and newness decides.
        boolean isLessAccurate = distanceDelta > 0;
        boolean isMoreAccurate = distanceDelta < 0;
        // A fix that is 40 m worse but newer is accepted only from the same provider. A fix more
        // than 200 m worse is rejected unless it is over two minutes newer.
        boolean isMuchLessAccurate = distanceDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isSameProvider = stringsEqual(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate)
        {
            return true;
        }
        else if (isNewer && !isLessAccurate)
        {
            return true;
        }
        else if (isNewer && !isMuchLessAccurate && isSameProvider)
        {
            return true;
        }
        return false;
    }

    /**
     * Checks to see if two Strings are equivalent.
     *
     * @param string1 First string to compare.
     * @param string2 Second string to compare.
     * @return True if the Strings are equivalent.
     */
    private boolean stringsEqual(String string1, String string2)
    {
        // Null-aware equality, because a fix's provider name may be null and two null names count
        // as the same provider.
        if (string1 == null)
        {
            return string2 == null;
        }
        else
        {
            return string1.equals(string2);
        }
    }

    //========================================================================
    // Overrides
    //========================================================================

    /**
     * Return a meaningful string for the class.
     *
     * @return String representation of the object.
     */
    public String toString()
    {
        return "com.briroto.android.hal.LocationProvider";
    }

    //========================================================================
    // Private Classes
    //========================================================================

    /**
     * LocationListener that receives updates from the location manager
     * and passes them down to the actual provider.
     */
    private class NetworkListener implements LocationListener
    {
        /**
         * Tracks whether this listener is registered, so start and stop are each done at most
         * once.
         */
        protected boolean active = false;

        protected boolean startUpdates(LocationManager locationManager, int frequency, int distance)
        {
            if (!hasLocationPermission(m_context)) {
                return false;
            }

            try {
                // Start network updating
                if (!active) {
                    // Set before the request so that the catch block resets it if registration
                    // throws.
                    active = true;
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, frequency, distance, this);
                }
            } catch (Throwable t) {
                active = false;
                Debug.ex(t, false);
            }

            return active;
        }

        protected void stopUpdates(LocationManager locationManager)
        {
            if (active) {
                try {
                    locationManager.removeUpdates(this);
                } catch (Throwable t) {
                    Debug.ex(t, false);
                }
                active = false;
                // Written directly rather than through setNetworkState. This bypasses the 3-to-1
                // rule and sends no state change to the listener.
                m_networkState = 1;
            }
        }

        @Override
        public void onLocationChanged(Location location)
        {
            // Only accepted fixes mark the network as delivering. Exceptions are logged so they do
            // not escape into the platform callback.
            try {
                // Report location
                if (location != null && reportLocation("NETWORK", location))
                {
                    // Update state
                    setNetworkState(3);
                }
            }
            catch (Throwable e) {
                Debug.ex(e, false);
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Debug.log(3, "[ProviderNetwork::onProviderDisabled] - " + provider);
            setNetworkState(2);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Debug.log(3, "[ProviderNetwork::onProviderEnabled] - " + provider);
            setNetworkState(1);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            if (LocationProvider.OUT_OF_SERVICE == status)
            {
                Debug.log(3, "[ProviderNetwork::onStatusChanged] - OUT_OF_SERVICE, " + provider);
                // Out-of-service and temporarily unavailable are treated alike as state 4.
                setNetworkState(4);
            }
            else if (LocationProvider.TEMPORARILY_UNAVAILABLE == status)
            {
                Debug.log(3, "[ProviderNetwork::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);
                setNetworkState(4);
            }
            else if (LocationProvider.AVAILABLE == status)
            {
                Debug.log(3, "[ProviderNetwork::onStatusChanged] - AVAILABLE, " + provider);
                // If the network has already delivered a fix, setNetworkState keeps it at 3.
                setNetworkState(1);
            }
            else
            {
                Debug.log(3, "[ProviderNetwork::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
            }
        }
    }

    /**
     * LocationListener that receives updates from the location manager
     * and passes them down to the actual provider.
     */
    private class PassiveListener implements LocationListener
    {
        /**
         * Passive fixes go through the same ranking but never change the provider state.
         */
        protected boolean active = false;

        protected boolean startUpdates(LocationManager locationManager, int frequency, int distance)
        {
            try {
                if (!hasLocationPermission(m_context)) {
                    return false;
                }
                // Start passive updating
                if (!active) {
                    active = true;
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, frequency, distance, this);
                }
            } catch (Throwable t) {
                active = false;
                Debug.ex(t, false);
            }

            return active;
        }

        protected void stopUpdates(LocationManager locationManager)
        {
            if (active) {
                try {
                    locationManager.removeUpdates(this);
                } catch (Throwable t) {
                    Debug.ex(t, false);
                }
                active = false;
            }
        }

        @Override
        public void onLocationChanged(Location location)
        {
            try {
                // Report location
                if (location != null) {
                    reportLocation("PASSIVE", location);
                }
            }
            catch (Throwable e) {
                Debug.ex(e, false);
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Debug.log(3, "[ProviderPassive::onProviderDisabled] - " + provider);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Debug.log(3, "[ProviderPassive::onProviderEnabled] - " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            if (LocationProvider.OUT_OF_SERVICE == status)
            {
                Debug.log(3, "[ProviderPassive::onStatusChanged] - OUT_OF_SERVICE, " + provider);
            }
            else if (LocationProvider.TEMPORARILY_UNAVAILABLE == status)
            {
                Debug.log(3, "[ProviderPassive::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);
            }
            else if (LocationProvider.AVAILABLE == status)
            {
                Debug.log(3, "[ProviderPassive::onStatusChanged] - AVAILABLE, " + provider);
            }
            else
            {
                Debug.log(3, "[ProviderPassive::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
            }
        }
    }

    /**
     * LocationListener that receives updates from the location manager
     * and passes them down to the actual provider.
     */
    private class GpsListener implements LocationListener
    {
        protected boolean active = false;

        protected boolean startUpdates(LocationManager locationManager, long frequency, float distance)
        {
            try {
                // Start GPS updates
                if (!active) {
                    // Permission is checked only when not yet registered, so a repeated call on an
                    // active listener keeps returning true.
                    if (!hasLocationPermission(m_context)) {
                        return false;
                    }
                    active = true;
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, frequency, distance, this);
                }
            } catch (Throwable t) {
                active = false;
                Debug.ex(t, false);
            }

            return active;
        }

        protected void stopUpdates(LocationManager locationManager)
        {
            if (active) {
                try {
                    locationManager.removeUpdates(this);
                    Debug.log(3, "[ProviderGps::stop] Updates removed");
                } catch (Throwable t) {
                    Debug.ex(t, false);
                }
                active = false;
                // GPS state goes back to 1 without notification, the same as the network listener.
                m_gpsState = 1;
            }
            // The idle timer and fixed flag are reset even when not registered, so network updates
            // are no longer blocked after stopping GPS.
            stopIdleTimer();
            m_gpsFixed = false;
        }

        @Override
        public void onLocationChanged(Location location)
        {
            try {
                // Report location
                if ((location != null) && reportLocation("GPS", location))
                {
                    // Set flag that we received an update
                    setGpsState(3);
                    // An accepted GPS fix cancels any pending idle timeout. It also blocks network
                    // updates until the idle timer fires again or GPS is stopped.
                    stopIdleTimer();

                    // If location has been accepted, then we had a decent fix
                    m_gpsFixed = true;

                    // Network location is redundant
                    stopNetwork();
                }
            }
            catch (Throwable e) {
                Debug.ex(e, false);
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Debug.log(3, "[ProviderGps::onProviderDisabled] - " + provider);

            // Start idle timer
            if (active) {
                // If GPS stays disabled for 10 s, the idle timer lets network updates resume.
                startIdleTimer();
            }

            // Set state
            setGpsState(2);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Debug.log(3, "[ProviderGps::onProviderEnabled] - " + provider);
            setGpsState(1);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            if (LocationProvider.OUT_OF_SERVICE == status)
            {
                Debug.log(3, "[ProviderGps::onStatusChanged] - OUT_OF_SERVICE, " + provider);
                setGpsState(4);
            }
            else if (LocationProvider.TEMPORARILY_UNAVAILABLE == status)
            {
                Debug.log(3, "[ProviderGps::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);
                setGpsState(4);
            }
            else if (LocationProvider.AVAILABLE == status)
            {
                Debug.log(3, "[ProviderGps::onStatusChanged] - AVAILABLE, " + provider);
                setGpsState(1);
            }
            else
            {
                Debug.log(3, "[ProviderGps::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
            }

            // If this provider is not available
            if (LocationProvider.AVAILABLE != status)
            {
                Debug.log(3, "[ProviderGps::onStatusChanged] Not AVAILABLE");

                // Start an idle timer
                if (active) {
                    startIdleTimer();
                }
            }
        }
    }

    /**
     * Timer object that fires when the gps provider has gone idle
     * and restarts the network provider.
     */
    private class GpsIdleTimer implements Runnable
    {
        /**
         * Called when the idle timer expires.
         */
        public void run()
        {
            Debug.log(1, "[GpsIdleTimer] Location timer fired");

            // This timer has fired
            m_gpsIdleTimer = null;

            // If it's time to restart network, then do it
            m_gpsFixed = false;
            // Still does nothing if the profile excludes network or a network listener is already
            // registered.
            startNetwork();
        }
    }

    private class PermissionTimer implements Runnable
    {
        private GLocationProvider provider;
        public PermissionTimer (GLocationProvider provider) {
            this.provider = provider;
        }

        @Override
        public void run()
        {
            Debug.log(1, "[PermissionTimer] Permission timer fired");

            // This timer has fired
            m_permissionTimer = null;

            if (!hasLocationPermission(m_context)) {
                startPermissionTimer(provider);
                return;
            }

            // start() rechecks permission itself and returns early if already started.
            provider.start();
        }
    }

    //========================================================================
    // Private Member Data
    //========================================================================

    private static final int LOCATION_MAX_AGE_MS = (2 * 60 * 1000);

    private Context m_context;
    private GLocationListener m_listener;
    private LocationManager m_locationManager;
    private int m_state;
    private int m_networkState;
    private int m_gpsState;
    private GpsIdleTimer m_gpsIdleTimer;
    private boolean m_useNetwork;
    private boolean m_useGps;
    private boolean m_usePassive;
    private NetworkListener m_networkListener;
    private PassiveListener m_passiveListener;
    private GpsListener m_gpsListener;
    private GLocationProfile m_profile;
    private Handler m_handler;
    private Location m_lastLocation;
    private boolean m_gpsFixed;
    private PermissionTimer m_permissionTimer;
}
