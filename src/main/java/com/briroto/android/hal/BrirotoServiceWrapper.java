package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.briroto.android.api.GBriroto;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Starts and stops BrirotoService along with the connectivity, time-change and push setup tied to
 * it.
 */
class BrirotoServiceWrapper implements GServiceWrapper {
    public void start(GBriroto briroto) {
        GBrirotoPrivate privateBriroto = (GBrirotoPrivate) briroto;

        // store context
        _context = privateBriroto.getContextHolder().getContext();

        // store reference for service
        BrirotoService._briroto = privateBriroto;

        // start the service
        Debug.log(1, "ServiceWrapper.start() - calling local startService()");
        // BrirotoService._briroto is set before the service starts so the service can find the
        // instance. stop() clears it before stopping the service.
        startLocalService();

        // initialize notifications
        BrirotoService.initializeNotifications();

        // listen for connectivity changes
        _connectivityListener = new ConnectivityListener();
        _connectivityListener.start(_context, privateBriroto);

        // listen for time changes
        _timeChangeReceiver = new TimeChangeReceiver();
        _timeChangeReceiver.register(_context);

        // register for push notification
        if (Helpers.safeEquals(Platform.getPushType(), "google")) {
            // Platform.getPushType() selects the push registration: "google" uses FCM, "kindleadm"
            // uses ADMWrapper, and any other value registers nothing.
            FCM.register();
        } else if (Helpers.safeEquals(Platform.getPushType(), "kindleadm")) {
            // register with Kindle ADM
            try {
                ADMWrapper registration = new ADMWrapper();
                registration.register(_context);
            } catch (Throwable t) {
                // ignore exceptions in case register throws throwable
            }
        }
    }

    public void stop() {

        // unregister receiver
        if (null != _timeChangeReceiver) {
            _timeChangeReceiver.stop();
            _timeChangeReceiver = null;
        }

        // stop listening for connectivity changes
        if (null != _connectivityListener) {
            _connectivityListener.stop();
            _connectivityListener = null;
        }

        // remove reference
        BrirotoService._briroto = null;

        Debug.log(1, "ServiceWrapper.stopService() - calling local stopService()");
        stopLocalService();
    }

    public void setActive(boolean active) {

        // if activating, make sure the service is running
        if (active) {
            Debug.log(1, "ServiceWrapper.setActive() - calling local startService()");
            // setActive only ever starts the service; deactivating leaves it running until stop().
            startLocalService();
        }
    }

    private void startLocalService() {
        // startService can throw IllegalStateException when the app may not start services. The
        // failure is logged at level 4 and start() continues with the rest of its setup.
        try {
            // start the service
            Intent svc = new Intent(_context, BrirotoService.class);
            svc.setPackage(_context.getPackageName());
            _context.startService(svc);
        } catch (IllegalStateException ex) {
            // starting the service may be refused; log and continue
            Debug.log(4, "IllegalStateException: BrirotoService failed to start");
        }
    }

    private void stopLocalService() {
        Intent svc = new Intent(_context, BrirotoService.class);
        svc.setPackage(_context.getPackageName());
        _context.stopService(svc);
    }

    private Context _context;
    private ConnectivityListener _connectivityListener;
    private TimeChangeReceiver _timeChangeReceiver;

    private class TimeChangeReceiver extends BroadcastReceiver {

        public void register(Context context) {

            // save context
            _context = context;

            // reset saved times
            _lastWallClockMillis = System.currentTimeMillis();
            // Baselines are taken at registration, so the first ACTION_TIME_CHANGED is measured
            // against them.
            _lastElapsedMillis = SystemClock.elapsedRealtime();

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            _context.registerReceiver(this, filter);
        }

        public void stop() {
            _context.unregisterReceiver(this);
        }

        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) && BrirotoService.isTimeSynchronizationEnabled() && null != BrirotoService._briroto) {
                // Time-change broadcasts without a real jump don't trigger a resync.
                if (!hasClockJumped()) {
                    return;
                }

                // flush bias and post a sync
                BrirotoService._briroto.getCorrectedTime().flushBiasSetFlag();
                BrirotoService._briroto.getServerPost().doPost();
            }
        }

        private boolean hasClockJumped() {
            long millis = System.currentTimeMillis();
            long elapsed = SystemClock.elapsedRealtime();

            long wallClockDelta = Math.abs(millis - _lastWallClockMillis);
            long elapsedRealtimeDelta = Math.abs(elapsed - _lastElapsedMillis);

            // Compares how far the wall clock moved with how much real time passed. Example: 60000
            // ms elapsed while the wall clock moved 660000 ms gives 600000, above the 300000 ms
            // threshold, so it counts as a jump. Equal deltas give 0.
            boolean clockJumpedManually = (Math.abs(wallClockDelta - elapsedRealtimeDelta) > 5 * 60 * 1000);

            // Baselines are updated on every check, so each jump is measured from the previous
            // broadcast.
            _lastWallClockMillis = millis;
            _lastElapsedMillis = elapsed;
            return clockJumpedManually;
        }

        private Context _context;
        private long _lastWallClockMillis = -1L;
        private long _lastElapsedMillis = -1L;

    }
}
