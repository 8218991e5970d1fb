package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.gms.common.ConnectionResult;
import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationClient;

import java.util.List;
import java.util.Vector;

/**
 * Proximity provider built on Play Services geofences. Regions are kept by id in _regions, and one
 * shared PendingIntent and receiver deliver all events. The client and receiver stay connected
 * while at least one region is monitored.
 */
class GeofenceProximityProvider
        implements GProximityProvider,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationClient.OnAddGeofencesResultListener,
        LocationClient.OnRemoveGeofencesResultListener {

    /**
     * Requires Play Services, geofencing support and the fine location permission.
     */
    public static boolean isSupported(Context context) {
        return GooglePlayServicesUtil.isSupported(context)
                && GooglePlayServicesUtil.isGeofencingSupported(context)
                && AndroidContextHolder.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Constructor
     * @param context  The context under which this class is operating.
     */

    public GeofenceProximityProvider(Context context) {
        _context = context;
        _regions = new GHashtable<String, GRegion>();
        _connected = false;

        // create session prefix and action name
        _sessionPrefix = Platform.getRandom4Hex();
        // _sessionPrefix tags every geofence request id this instance creates. The receiver uses
        // it to skip geofences registered by other instances on the same action.
        _actionName = getActionName(context);

        // create pending intent
        _pendingIntent = createPendingIntent(context, _actionName);
    }

    /**
     * Sets the listener that will get proximity notifications.
     * @param listener  A listener for proximity events.
     */

    @Override
    public void setProximityListener(GProximityListener listener) {
        _listener = listener;
    }

    /**
     * Starts monitoring the given region for enter and exit changes.
     * @param region  The region to monitor.
     */

    @Override
    public void startMonitoring(GRegion region) {
        // return if is already monitored
        if (_regions.contains(region)) {
            return;
        }

        // store new region and create GMS LocationClient if necessary
        _regions.put(region.getId(), region);
        // The region is stored before connect(). If the client is still connecting, onConnected
        // adds it later through addAllGeofences.
        connect();

        // if connected, add new region
        if (_connected) {
            Vector<Geofence> geofences = new Vector<Geofence>(1);
            geofences.addElement(buildGeofence(region));
            _locationClient.addGeofences(geofences, _pendingIntent, this);
        }
    }

    /**
     * Starts monitoring all given regions for enter and exit changes.
     * @param regions  The array of regions to monitor.
     */

    @Override
    public void startMonitoring(GArray<GRegion> regions) {
        // start monitoring all regions
        for (GRegion region : regions) {
            startMonitoring(region);
        }
    }

    /**
     * Stops monitoring the given region for enter and exit changes.
     * @param region  The region to stop monitoring.
     */

    @Override
    public void stopMonitoring(GRegion region) {
        // if connected, remove region
        if (_connected) {
            Vector<String> ids = new Vector<String>(1);
            ids.addElement(_sessionPrefix + "," + region.getId());
            // When not connected, only the local entry is removed.
            _locationClient.removeGeofences(ids, this);
        }

        // update internal list of regions and optionally disconnect
        _regions.remove(region.getId());
        // Removing the last region unregisters the receiver and drops the client. The next
        // startMonitoring reconnects.
        if (_regions.size() == 0) {
            disconnect();
        }
    }

    /**
     * Detaches from all currently monitored regions.
     * @return  The list of all regions this provider had registered.
     */

    @Override
    public GArray<GRegion> detachRegions() {
        // stop monitoring all regions
        GVector<GRegion> regions = new GVector<GRegion>(_regions.size());
        // Values are copied first because stopMonitoring removes entries from _regions.
        for (GRegion region : _regions.values()) {
            regions.addElement(region);
        }
        for (GRegion region : regions) {
            stopMonitoring(region);
        }
        return regions;
    }

    /**
     * Connects to the LocationClient.
     */

    private void connect() {
        // create & connect client
        if (null == _locationClient) {
            // create client
            _locationClient = GooglePlayServicesUtil.createLocationClient(_context, this, this);
            // connect client
            _locationClient.connect();
        }

        // register intent receiver to receive geofence events
        if (null == _receiver) {
            // The client and the receiver are each created once, until disconnect() clears them.
            _receiver = new GeofenceReceiver();
            IntentFilter filter = new IntentFilter(_actionName);
            if (Build.VERSION.SDK_INT >= 33) {
                _context.registerReceiver(_receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                _context.registerReceiver(_receiver, filter);
            }
        }
    }

    /**
     * Disconnects from the location client.
     */

    private void disconnect() {
        if (null != _receiver) {
            _context.unregisterReceiver(_receiver);
            _receiver = null;
        }

        if (null != _locationClient) {
            _locationClient.disconnect();
            _locationClient = null;
            // Reset here because the client is dropped without waiting for onDisconnected.
            _connected = false;
        }
    }

    /**
     * Creates pending intent from given action name.
     *
     * @param context  Context
     * @param actionName  Action name for use with intent
     * @return Pending intent
     */

    private PendingIntent createPendingIntent(Context context, String actionName) {
        Intent intent = new Intent(actionName);
        // setPackage limits the broadcast to this app, and FLAG_INCLUDE_STOPPED_PACKAGES lets it
        // reach the app while stopped. Request code 0 with FLAG_UPDATE_CURRENT yields one
        // PendingIntent shared by all geofences.
        intent.setPackage(_context.getPackageName());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        return PendingIntent.getBroadcast(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Builds a geofence from the given region.
     *
     * @param region  The region to build a geofence for.
     * @return  The geofence.
     */

    private Geofence buildGeofence(GRegion region) {
        // create geofence
        Geofence.Builder builder = new Geofence.Builder();
        builder.setCircularRegion(region.getLatitude(), region.getLongitude(), (float) region.getRadius());
        // The request id is "<prefix>,<region id>". For example, prefix "a1b2" and id "r7" give
        // "a1b2,r7". The receiver takes everything after the first comma, so region ids may
        // themselves contain commas.
        builder.setRequestId(_sessionPrefix + "," + region.getId());
        // never expires
        builder.setExpirationDuration(-1L);
        // enter (1) and exit (2)
        builder.setTransitionTypes(3);
        return builder.build();
    }

    /**
     * Adds all current regions as geofences.
     */

    private void addAllGeofences() {
        // add all geofences
        int size = _regions.size();
        // Nothing to register when no regions are stored.
        if (size == 0) {
            return;
        }
        Vector<Geofence> geofences = new Vector<Geofence>(size);
        for (GRegion region : _regions.values()) {
            geofences.addElement(buildGeofence(region));
        }
        _locationClient.addGeofences(geofences, _pendingIntent, this);
    }

    /**
     * Location Client Listener
     */

    @Override
    public void onConnected(Bundle connectionHint) {
        _connected = true;
        // Registers every stored region, including those added while the client was connecting.
        addAllGeofences();
    }

    @Override
    public void onDisconnected() {
        _connected = false;
    }

    @Override
    public void onNetworkLost() {
        _connected = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
    }

    @Override
    public void onRemoveGeofencesByRequestIdsResult(int statusCode) {
    }

    @Override
    public void onAddGeofencesResult(int statusCode) {
        // status codes are not acted upon
    }

    /**
     * Geofence receiver to receive geofence events from Google Play Services.
     */

    private class GeofenceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception while handling the broadcast is swallowed, so it never leaves
            // onReceive.
            try {
                // intent received from Google Location Client
                String action = intent.getAction();
                if (action.startsWith(_actionName)) {
                    // check to see if there is a listener registered
                    if (null == _listener) {
                        return;
                    }
                    // use helper function to get geofencing event
                    LocationClient.GeofencingEvent event = GooglePlayServicesUtil.getGeofencingEventFromIntent(context, intent);
                    if (null == event || event.hasError()) {
                        return;
                    }
                    // get transition type for this event; only enter (1) and exit (2) are handled
                    int transition = event.getGeofenceTransition();
                    // Transitions with neither bit set are ignored. Below, only the exact values 1
                    // and 2 dispatch an event.
                    if (0 == (transition & 3)) {
                        return;
                    }
                    // get triggering geofences from event
                    List<Geofence> triggered = event.getTriggeringGeofences();
                    for (int i = 0; i < triggered.size(); i++) {
                        // get request id from geofence
                        String requestId = triggered.get(i).getRequestId();
                        // Geofences from other sessions are skipped.
                        if (requestId.startsWith(_sessionPrefix)) {
                            // find the region matching this event
                            String id = requestId.substring(requestId.indexOf(",") + 1);
                            // Regions already removed from _regions produce no event.
                            GRegion region = _regions.get(id);
                            if (null != region) {
                                // dispatch appropriate event
                                if (1 == transition) {
                                    _listener.regionEntered(region);
                                } else if (2 == transition) {
                                    _listener.regionLeft(region);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Returns the action name to use for a given context.
     *
     * @param context  The context under which this class is operating.
     */

    private String getActionName(Context context) {
        // The context is not used, so every instance shares REGION_ACTION.
        return REGION_ACTION;
    }

    public void locationChanged(GLocation location) {
    }

    private static final String REGION_ACTION = "com.briroto.android.hal.proximity.REGION";

    private Context      _context;
    private LocationClient _locationClient;
    private GProximityListener _listener;
    private GeofenceReceiver   _receiver;
    private GHashtable<String, GRegion> _regions;
    private String _sessionPrefix;
    private String _actionName;
    private PendingIntent _pendingIntent;
    private boolean _connected;
}
