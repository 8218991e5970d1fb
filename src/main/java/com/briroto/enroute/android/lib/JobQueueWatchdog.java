package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfileBuilder;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;

/**
 * Retries the HTTP job queue when a location update arrives while the manager is inactive
 */
class JobQueueWatchdog implements GLocationListener {
    public JobQueueWatchdog() {
    }

    ////////////////////////////////////////////////////////////////////////////////
    //  Location Handling
    ////////////////////////////////////////////////////////////////////////////////
    
    private GContextHolder _contextHolder;
    private GEnRouteManagerPrivate _manager;
    private GLocationProvider _locationProvider;

    /**
     * Called before stop. stop relies on the provider created here.
     */
    public void start(GEnRouteManagerPrivate erm, GContextHolder holder) {
        _manager = erm;
        _contextHolder = holder;

        // Start a location provider with auto-pause off and significant location change
        // monitoring on, so that location updates can wake up the HTTP job queue.
        _locationProvider = CoreFactory.createLocationProvider(_contextHolder);
        _locationProvider.setLocationListener(Helpers.wrapThis(this));
        // Auto-pause is off so updates keep arriving while the manager is inactive.
        GLocationProfileBuilder lp = CoreFactory.createLocationProfileBuilder(0);
        lp.setAutoPauseEnabled(false);
        lp.setSignificantLocationChangeMonitoringEnabled(true);
        _locationProvider.applyProfile(lp.getLocationProfile());
        _locationProvider.start();
    }

    /**
     * The manager is cleared first, so a location delivered while stopping passes the null check
     * and is ignored.
     */
    public void stop() {
        _manager = null;

        // Stop the location provider
        _locationProvider.stop();
        // The listener is detached after the provider stops.
        _locationProvider.setLocationListener(null);
        _locationProvider = null;

        _contextHolder = null;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //  GLocationListener Implementation
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * @see GLocationListener#locationChanged(GLocation)
     */
    @Override
    public void locationChanged(GLocation location) {
        // Check if we're started but not active
        if ((null != _manager) && _manager.isStarted() && !_manager.isActive()) {
            // We are lying dormant and just received a location change,
            // attempt to restart the job queue.
            _manager.getRequestManager().getJobQueue().retryAll(false);
        }
    }

    /**
     * @see GLocationListener#stateChanged(int)
     */
    @Override
    public void stateChanged(int state) {}
}
