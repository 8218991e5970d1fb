package com.briroto.android.hal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.hal.gms.common.ConnectionResult;
import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.location.LocationClient;
import com.briroto.android.hal.gms.location.LocationListener;
import com.briroto.android.hal.gms.location.LocationRequest;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GLocationPrivate;

/**
 * Location provider backed by a Play Services LocationClient. The client connects asynchronously;
 * updates are requested only once onConnected has run.
 */
class FuseLocationProvider implements GLocationProvider,
                           GooglePlayServicesClient.ConnectionCallbacks,
                           GooglePlayServicesClient.OnConnectionFailedListener,
                           LocationListener
{
    /**
     * Construct the location provider using specified context.
     */
    public FuseLocationProvider(Context context)
    {
        m_context = context;
        m_state = 1;
        // Until connected, getLastKnownLocation returns null and requestUpdates only stores the
        // request.
        m_connected = false;

        // Create and apply default profile
        applyProfile(LocationManagerProvider.createProfile(3));
    }

    /**
     * Determines whether the caller can use Google Play Services for location.
     *
     * @param context Context of caller.
     */
    public static boolean isSupported(Context context)
    {
        boolean result = false;
        // The do/while(false) lets each failed check break out early. Any exception counts as
        // unsupported.
        try {
            do {
                if (!GooglePlayServicesUtil.isSupported(context))
                {
                    break;
                }

                // The minimum Play Services version passed here is fixed in code.
                if (!GooglePlayServicesUtil.isVersionSupported(context, 4000000))
                {
                    break;
                }

                if (!GooglePlayServicesUtil.isLocationSupported(context))
                {
                    break;
                }

                result = true;
            } while (false);
        }
        catch (Throwable t)
        {
        }
        return result;
    }

    //========================================================================
    // GLocationProvider Implementation
    //========================================================================

    /**
     * Starts location provider. Note that if providers are disabled, then
     * they will be ignored.
     */
    public void start()
    {
        if (null == m_client)
        {
            // connect() returns before the connection is made; onConnected then registers for
            // updates.
            m_client = GooglePlayServicesUtil.createLocationClient(m_context, this, this);
            m_client.connect();
        }
    }

    /**
     * Stops location provider.
     */
    public void stop()
    {
        if (null != m_client)
        {
            m_client.disconnect();
            m_client = null;
            // Cleared together with the client so no request or last-location call uses a dropped
            // connection.
            m_connected = false;
        }
    }

    /**
     * Checks to see if location provider has been started.
     */
    public boolean isStarted()
    {
        return (null != m_client) ? true : false;
    }

    /**
     * Returns last known location from provider
     */
    public GLocation getLastKnownLocation()
    {
        GLocation gLocation = null;

        // Returns null unless a connection is up and location permission is held.
        if (null != m_client && m_connected) {
            if (!LocationManagerProvider.hasLocationPermission(m_context))
            {
                return null;
            }

            Location location = m_client.getLastLocation();
            if (null != location)
            {
                gLocation = LocationManagerProvider.toGLocation(location);
            }
        }

        return gLocation;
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
        // Construct a profile
        if (null == profile)
        {
            // A null profile falls back to template 3, the same default the constructor uses.
            profile = LocationManagerProvider.createProfile(3);
        }

        m_request = buildRequest(profile);
        // Before connection, the new request is only stored and is then used by onConnected.
        requestUpdates();
    }

    //========================================================================
    // Private Implementation
    //========================================================================

    protected void requestUpdates() {
        if (!LocationManagerProvider.hasLocationPermission(m_context))
        {
            // Can not request updates without permission
            return;
        }

        if (m_connected) {
            m_client.requestLocationUpdates(m_request, this);
        }
    }

    /**
     * Constructs a location request based on specified profile.
     */
    protected LocationRequest buildRequest(GLocationProfile profile)
    {
        LocationRequest request = LocationRequest.create();
        // Only priority and frequency are carried over. The profile's source, mode and distance
        // have no effect on this provider.
        request.setPriority(profile.getPriority());
        request.setInterval(profile.getFrequency());
        return request;
    }

    /**
     * Set current location provider state based on location source.
     *
     * @param state   New state.
     */
    protected void setState(int state)
    {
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
        // Location permission needs to be enabled
        boolean hasPermission = LocationManagerProvider.hasLocationPermission(m_context);

        // Also, need global location switch to be set
        boolean isEnabled = isLocationEnabled();

        // Apply new state
        if (hasPermission && isEnabled) {
            // State reflects only permission and the device location switch, not the connection or
            // fix quality.
            setState(3);
        } else {
            setState(2);
        }
    }

    private boolean isLocationEnabled()
    {
        // LOCATION_MODE is read on API 19 and later. Older devices, or a missing setting, fall
        // back to the allowed-providers list.
        if(Build.VERSION.SDK_INT >= 19) {
            try {
                int mode = Settings.Secure.getInt(m_context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return (mode != Settings.Secure.LOCATION_MODE_OFF);
            } catch (Settings.SettingNotFoundException e) {
                // Fall back to the list of allowed providers
            }
        }
        String locationProviders = Settings.Secure.getString(m_context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // In the fallback, location counts as enabled only if GPS is allowed; a network-only
        // setting counts as off.
        return locationProviders.contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Compute the speed for a location based on the distance between it and
     * the prior fix, if there is a prior fix.
     *
     * @param location     The last location.
     */
    private void computeSpeed(GLocation location)
    {
        // If the location already has speed, then ignore
        if (location.hasSpeed())
        {
            return;
        }

        // If the accuracy is too poor, then speed calculation is no good anyway, so ignore
        if (location.getHAccuracy() > 50.0f)
        {
            // Fixes worse than 50 m, or those with their own speed, are neither given a speed nor
            // kept as the reference fix.
            return;
        }

        // If this is the first fix then we need
        // to compute based on the next fix
        if (null == m_lastFix)
        {
            // The first usable fix only becomes the reference; it gets no speed itself.
            m_lastFix = location;
            return;
        }

        // Get difference between last fix and this one and use it to calculate
        // estimated speed, in meters per second.
        float results[] = new float[3];
        Location.distanceBetween(m_lastFix.getLatitude(), m_lastFix.getLongitude(),
                                 location.getLatitude(), location.getLongitude(), results);
        long timeDeltaInMs = location.getTime() - m_lastFix.getTime();
        // Distance in metres over time in milliseconds, scaled to m/s. For example, 100 m over
        // 20000 ms gives (100 / 20000) × 1000 = 5 m/s.
        float speed = (results[0] / timeDeltaInMs) * 1000.0f;

        // Update with computed speed
        GLocationPrivate privateLocation = (GLocationPrivate)location;
        privateLocation.setSpeed(speed);

        // Our last fix for future calculations is this fix
        m_lastFix = location;
    }

    protected void startPermissionTimer(GLocationProvider provider)
    {
        if (null == m_permissionTimer)
        {
            Debug.log(1, "[LocationProvider] Starting permission timer");
            m_permissionTimer = new FusePermissionTimer(provider);
            // The handler is created lazily, on the looper of the thread that first needs a timer.
            if (null == m_handler) {
                m_handler = new Handler();
            }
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

    //========================================================================
    // LocationListener Implementation
    //========================================================================

    /**
     * Fires when the location changes.
     *
     * @param location     The new location.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        // Without a listener the fix is dropped and not kept for speed calculation.
        if (null == m_listener)
        {
            return;
        }

        // Convert to an internal type
        GLocation gLocation = LocationManagerProvider.toGLocation(location);

        // Refresh the provider state
        updateState();

        // If local computation of speed is necessary, then do it
        computeSpeed(gLocation);

        // Report location to client
        m_listener.locationChanged(gLocation);
    }

    //========================================================================
    // GooglePlayServicesClient.ConnectionCallbacks Methods
    //========================================================================

    /**
     * Fires when the Google Play services client has been connected
     * successfully.
     *
     * @param connectionHint     Bundle of data provided to clients by Google
     *                           Play services.  May be null if no content is
     *                           provided by the service.
     */
    @Override
    public void onConnected(Bundle connectionHint)
    {
        // Set new state and act accordingly
        m_connected = true;
        // State is refreshed before the permission check so the listener learns the current state
        // even when updates cannot start yet.
        updateState();
        if (!LocationManagerProvider.hasLocationPermission(m_context))
        {
            // Start permission timer now, instead of requesting updates
            startPermissionTimer(this);
            return;
        }
        // Uses the request from the most recent applyProfile call.
        m_client.requestLocationUpdates(m_request, this);
    }

    /**
     * Fires after the Google Play services client has been disconnected.
     */
    @Override
    public void onDisconnected()
    {
        updateState();
        // A pending permission retry is cancelled, as there is no connection to request updates
        // on.
        stopPermissionTimer();
        m_connected = false;
    }

    @Override
    public void onNetworkLost() {
        // Only the flag is cleared and the client is kept, so isStarted() still reports true.
        m_connected = false;
    }

    //========================================================================
    // GooglePlayServicesClient.OnConnectionFailedListener Methods
    //========================================================================

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // Only the state is refreshed; the client is kept and no reconnect is attempted here.
        updateState();
    }

    //========================================================================
    // Overrides
    //========================================================================

    /**
     * Return a meaningful string for the class.
     *
     * @return String representation of the object.
     */
    @Override
    public String toString()
    {
        return "com.briroto.android.hal.LocationProviderFuse";
    }

    private class FusePermissionTimer implements Runnable
    {
        private GLocationProvider provider;
        public FusePermissionTimer (GLocationProvider provider) {
            this.provider = provider;
        }

        @Override
        public void run()
        {
            Debug.log(1, "[PermissionTimer] Permission timer fired");

            // This timer has fired
            m_permissionTimer = null;

            // Keeps polling every 15 s until location permission is granted.
            if (!LocationManagerProvider.hasLocationPermission(m_context)) {
                startPermissionTimer(provider);
                return;
            }

            // The client is null if stop() ran while the timer was pending.
            if (m_client != null) {
                m_client.requestLocationUpdates(m_request, FuseLocationProvider.this);
            }
            updateState();
        }
    }

    //========================================================================
    // Private Member Data
    //========================================================================

    private Context m_context;
    private GLocationListener m_listener;
    private LocationClient m_client;
    private LocationRequest m_request;
    private int m_state;
    private boolean m_connected;
    private GLocation m_lastFix;
    private Handler m_handler;
    private FusePermissionTimer m_permissionTimer;
}
