/*
 * Polls a flight-status URL for positions. start queues a FlightStatusJob, whose listener routes
 * each outcome back to locationChanged or onJobFailed. Both of those post RetryRunnable after 10
 * seconds to queue the next job, so polling repeats while started. Each fix after the first gets a
 * bearing computed from the previous fix before it reaches the listener, and state codes are
 * reported to the listener only when they change. stop clears started and cancels the pending
 * retry.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Location provider for airline in-flight tracking
 */
class FlightLocationProvider implements GLocationProvider {
    public FlightLocationProvider(GHandler handler, GJobQueue jobQueue, String url) {
        this._handler = handler;
        this._jobQueue = jobQueue;
        this.url = url;
        this.started = false;
        // The initial state is 1; because setState only notifies on a change, the listener first
        // hears a state when it moves to 3 or 4.
        this.state = 1;
    }

    @Override
    public void start() {
        // A second start does nothing; the runnable is created before the first fetch so
        // scheduleNext has a runnable to post.
        if (started) return;
        started = true;
        retryTask = new RetryRunnable(Helpers.wrapThis(this));

        fetchFlightStatus();
    }

    @Override
    public void stop() {
        if (!started) return;
        started = false;
        if (retryTask != null) {
            _handler.cancel(retryTask);
            retryTask = null;
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public GLocation getLastKnownLocation() {
        return lastLocation;
    }

    @Override
    public void setLocationListener(GLocationListener listener) {
        this.listener = listener;
    }

    @Override
    public void applyProfile(GLocationProfile profile) {

    }

    private void setState(int newState) {
        if (newState == state) return;
        state = newState;
        if (listener != null) {
            listener.stateChanged(state);
        }
    }

    protected void fetchFlightStatus() {
        FlightStatusJob job = new FlightStatusJob(new FlightJobListener(Helpers.wrapThis(this)), url);
        _jobQueue.addJob(job);
    }

    protected void locationChanged(GLocation location) {
        // A result arriving after stop clears retryTask and ends the polling loop without
        // notifying the listener.
        if (!started) {
            retryTask = null;
            return;
        }

        // With no listener set, the fix is dropped and lastLocation is not updated, but polling
        // continues.
        if (listener != null) {
            // The first fix has no predecessor, so it carries no bearing and leaves the state
            // unchanged; from the second fix on, the state becomes 3 and the bearing from the
            // previous fix to this one is written into the new location.
            if (lastLocation != null) {
                setState(3);
                double bearing = Location.bearing(lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude());
                ((GLocationPrivate)location).setBearing((float)bearing);
            }

            lastLocation = location;
            listener.locationChanged(lastLocation);
        }
        scheduleNext();
    }

    /**
     * A failure sets state 4 and keeps polling at the same interval, since FlightStatusJob itself
     * never retries.
     */
    protected void onJobFailed() {
        if (!started) {
            retryTask = null;
            return;
        }
        setState(4);
        scheduleNext();
    }

    protected void scheduleNext() {
        // Poll for flight update data every 10s
        _handler.postDelayed(retryTask, 10 * 1000);
    }

    private GHandler _handler;
    private String url;
    private GJobQueue _jobQueue;
    private GLocationListener listener;
    private GLocation lastLocation;
    private int state;
    private boolean started;

    private Runnable retryTask;

    /**
     * Routes job callbacks back to the provider; onFlightData is ignored because only positions
     * are used here.
     */
    private static class FlightJobListener implements FlightStatusJob.FlightStatusListener {
        public FlightJobListener(FlightLocationProvider owner) {
            this.owner = owner;
        }

        @Override
        public void onFlightData(String jsonResponse, GPrimitive parsedData, boolean isServiceActive) {}

        @Override
        public void locationChanged(GLocation location) {
            owner.locationChanged(location);
        }

        @Override
        public void onFailed() {
            owner.onJobFailed();
        }

        private FlightLocationProvider owner;
    }

    /**
     * Posted by scheduleNext; each run queues one new FlightStatusJob.
     */
    private static class RetryRunnable implements Runnable {
        public RetryRunnable(FlightLocationProvider owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.fetchFlightStatus();
        }

        private FlightLocationProvider owner;
    }
}
