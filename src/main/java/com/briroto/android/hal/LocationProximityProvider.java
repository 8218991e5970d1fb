/*
 * Watches regions through LocationManager proximity alerts, with one receiver and pending intent
 * per region, and forwards enter and leave broadcasts to the GProximityListener. startMonitoring
 * registers the receiver, adds the alert and records the region; stopMonitoring undoes all three.
 * Without location permission, regions are queued and a Handler retries every 15 seconds until
 * permission is granted. The no-argument Handler binds to the constructing thread's Looper, so the
 * object must be built on a thread that has one.
 */
package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;

import java.util.Enumeration;

class LocationProximityProvider implements GProximityProvider {
    private static final String REGION_ACTION = "com.briroto.android.hal.proximity.REGION";

    /**
     * Constructor
     * @param context  Context.
     */

    public LocationProximityProvider(Context context) {
        _context = context;

        LocationManager lm = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        _locationManager = lm;

        // Maps each monitored region to its receiver, which also carries the PendingIntent needed
        // to remove that region's alert.
        _regionIntents = new GHashtable<GRegion, RegionReceiver>();
        _handler = new Handler();
    }

    public void setProximityListener(GProximityListener listener) {
        _listener = listener;
    }

    public void startMonitoring(GRegion region) {
        // return if is already monitored
        if (_regionIntents.contains(region)) {
            return;
        }

        // if we no longer have permission then we can't continue
        if (!LocationManagerProvider.hasLocationPermission(_context)) {
            // The region is queued but not put in the map, so a repeated call while waiting lands
            // here again; scheduleRetry skips duplicates, so it is queued only once.
            scheduleRetry(this, region);
            return;
        }

        Helpers.log(1, "ProximityProvider: startMonitoring: Region Count: " + _regionIntents.size());

        // unique action for each region
        String action = REGION_ACTION + "_" + region.hashCode();

        // create pending intent
        Intent intent = new Intent(action);
        intent.setPackage(_context.getPackageName());
        // The request code is always 0, so regions are told apart only by the action suffix built
        // from the region's hash code.
        PendingIntent pi = PendingIntent.getBroadcast(_context, 0, intent, PendingIntent.FLAG_MUTABLE);

        // create & register receiver
        RegionReceiver receiver = new RegionReceiver(pi, region);
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and above the receiver is registered as not exported, so other apps cannot
            // send broadcasts to it.
            _context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            _context.registerReceiver(receiver, filter);
        }

        // store intent tied to this region
        // note: LocationManager.removeProximityAlert(PendingIntent) only removes alerts for the given PendingIntent
        _locationManager.addProximityAlert(region.getLatitude(), region.getLongitude(), (float) region.getRadius(), -1, pi);
        // The alert added just above uses expiration -1, meaning it never expires, so it lasts
        // until stopMonitoring removes it.
        _regionIntents.put(region, receiver);
    }

    public void startMonitoring(GArray<GRegion> regions) {
        // start monitoring all given regions
        for (GRegion region : regions) {
            startMonitoring(region);
        }
    }

    public void stopMonitoring(GRegion region) {
        // if we were retrying permissions don't retry anymore
        cancelRetry(region);

        // get receiver and required info
        RegionReceiver receiver = _regionIntents.get(region);
        // A region that was only queued for retry has no receiver; cancelRetry has already dropped
        // it from the queue, so nothing is left to undo.
        if (null == receiver) {
            return;
        }

        // we can't do anything unless we have permission
        if (!LocationManagerProvider.hasLocationPermission(_context)) {
            // Without permission, the alert, receiver and map entry all stay in place, and the
            // region is still counted as monitored.
            return;
        }

        Helpers.log(1, "ProximityProvider: stopMonitoring: Region Count: " + _regionIntents.size());

        // remove from location manager, unregister, and remove intent from map
        PendingIntent pi = receiver.getPendingIntent();
        _locationManager.removeProximityAlert(pi);
        _context.unregisterReceiver(receiver);
        _regionIntents.remove(region);
    }

    public GArray<GRegion> detachRegions() {
        // stop monitoring all regions
        GVector<GRegion> regions = new GVector<GRegion>(_regionIntents.size());
        // The keys are copied into a separate vector first because stopMonitoring removes entries
        // from the map being walked.
        Enumeration<GRegion> it = _regionIntents.keys();
        while (it.hasMoreElements()) {
            regions.addElement(it.nextElement());
        }
        for (GRegion region : regions) {
            stopMonitoring(region);
        }
        return regions;
    }

    public void locationChanged(GLocation location) {
        // ignore, this provider uses the location manager directly
    }

    private LocationProximityProvider.RetryRunnable _retryTask;
    /**
     * Regions waiting for permission; created on the first queued region and never reset to null
     * afterwards.
     */
    private GVector<GRegion> _pendingRegions;

    /**
     * A null region only reschedules, which is how RetryRunnable uses it. At most one task is
     * posted at a time, and if postDelayed fails the field is cleared so a later call can post
     * again.
     */
    protected void scheduleRetry(LocationProximityProvider owner, GRegion region) {
        // add region to pending list if applicable
        if (null != region) {
            if (null == _pendingRegions) {
                _pendingRegions = new GVector<GRegion>();
            }
            if (!_pendingRegions.contains(region)) {
                _pendingRegions.add(region);
            }
        }

        // schedule retry if not already scheduled
        if (null == _retryTask) {
            _retryTask = new LocationProximityProvider.RetryRunnable(owner);
            if (!_handler.postDelayed(_retryTask, 15 * 1000)) {// 15 seconds
                _retryTask = null;
            }
        }
    }

    protected void cancelRetry(GRegion region) {
        // remove from pending list if applicable
        if (null != _pendingRegions && null != region) {
            _pendingRegions.remove(region);
        }

        // cancel & clear scheduled task if applicable
        if (null == _pendingRegions || _pendingRegions.length() == 0) {
            if (null != _retryTask) {
                _handler.removeCallbacks(_retryTask);
                _retryTask = null;
            }
        }
    }

    private class RetryRunnable implements Runnable {
        public RetryRunnable(LocationProximityProvider owner) {
            _owner = owner;
        }

        public void run() {
            // Cleared first so that scheduleRetry, called below or later, can post a fresh task.
            _retryTask = null;

            // check whether permission has been granted
            boolean locationAllowed = LocationManagerProvider.hasLocationPermission(_context);
            if (!locationAllowed) {
                // reschedule retry
                scheduleRetry(_owner, null);
            } else {
                // continue where we left off
                startMonitoring(_pendingRegions);
                _pendingRegions.clear();
            }
        }

        private LocationProximityProvider _owner;
    }

    private class RegionReceiver extends BroadcastReceiver {
        public RegionReceiver(PendingIntent pi, GRegion region) {
            _pendingIntent = pi;
            _region = region;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each region's action is the shared prefix plus a suffix, so a prefix match is
            // enough; broadcasts that arrive before a listener is set are dropped.
            if (action.startsWith(REGION_ACTION) && null != _listener) {
                // The extra is true on entry and false on exit; when it is missing, the default of
                // true reports an entry.
                if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true)) {
                    _listener.regionEntered(_region);
                } else {
                    _listener.regionLeft(_region);
                }
            }
        }

        public PendingIntent getPendingIntent() {
            return _pendingIntent;
        }

        private PendingIntent _pendingIntent;
        private GRegion _region;
    }

    private Context _context;
    private LocationManager _locationManager;
    private GHashtable<GRegion, RegionReceiver> _regionIntents;
    private GProximityListener _listener;
    private Handler _handler;
}
