/*
 * Keeps the ETA from the current location to one fixed destination up to date for a set of
 * tickets. Adding a ticket or calling refreshEta leads to requestDirections, which either waits
 * for a first location through a platform listener, reuses the previous ETA when the device has
 * barely moved, or queries the directions manager and attaches a listener to the result. Each
 * answer ends in onDirectionsUpdated, which pushes the ETA to active tickets and posts a refresh
 * task on the platform handler; that task calls requestDirections again without forcing. Nothing
 * is requested until start sets the platform.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GDirectionsManager;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * {@link EtaTracker} implementation that retrieves ETA information for tickets by
 * polling directions manager for a route to the destination specified at time of
 * construction.
 */
/*package*/ class DestinationEtaTracker
    implements EtaTracker
{
    public DestinationEtaTracker(GLatLng destination)
    {
        this.destination = destination;
        tickets = new GHashtable<GTicketPrivate, Long>();
        directionsPending = false;
        lastEta = 0;
        paused = false;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // A second start while already started is ignored, so the first platform stays in use
        // until stop.
        if (_briroto != null) return;

        _briroto = briroto;
    }

    @Override
    public void stop()
    {
        if (_briroto == null) return;

        // The timer and the listener are torn down while _briroto is still set, because both need
        // it to unregister.
        cancelRefresh();
        removeLocationListener();

        directionsPending = false;
        _briroto = null;
    }

    @Override
    public void setPaused(boolean paused)
    {
        // Setting the same value again does nothing. Unpausing does not request directions by
        // itself; the next addTicket or refreshEta does.
        if (paused == this.paused) return;

        this.paused = paused;

        // when paused, stop the outstanding refresh
        if (paused)
        {
            cancelRefresh();
        }
    }

    @Override
    public GLatLng getDestination()
    {
        return destination;
    }

    @Override
    public void addTicket(GTicketPrivate ticket)
    {
        // Each ticket is stored with the value 0, and only the keys are read by this class; adding
        // the same ticket again overwrites its entry.
        tickets.put(ticket, 0L);

        // query directions for the new ticket right away
        requestDirections(true);
    }

    @Override
    public void removeTicket(GTicketPrivate ticket)
    {
        tickets.remove(ticket);

        if (tickets.size() == 0) cancelRefresh();
    }

    @Override
    public boolean hasTickets()
    {
        return (tickets.size() > 0);
    }

    @Override
    public void refreshEta()
    {
        requestDirections(true);
    }

    private void onDirectionsUpdated(long etaTs, long eta, GTrack track)
    {
        // if we have been stopped, the just don't do anything...
        if (_briroto == null) return;

        directionsPending = false;

        // A zero timestamp or zero ETA counts as no result: tickets keep their previous ETA and
        // lastEta is unchanged, but the refresh is still scheduled below.
        if (etaTs != 0 && eta != 0)
        {
            lastEta = eta;

            // send out to all tickets...
            Enumeration<GTicketPrivate> iter = tickets.keys();
            while (iter.hasMoreElements())
            {
                GTicketPrivate ticket = iter.nextElement();
                // Inactive tickets stay in the table but receive no ETA updates.
                if (!ticket.isActive()) continue;

                // The fourth argument is 1 only when a track came with the directions and the
                // ticket is visible, otherwise -1; a reused ETA always passes a null track.
                ticket.updateEta(
                    1,
                    etaTs,
                    eta,
                    (track != null && ticket.isVisible()) ? 1 : -1,
                    track
                );
            }
        }

        // always set timer for next queue
        scheduleRefresh();
    }

    private void scheduleRefresh()
    {
        // While paused no refresh is posted, so polling stops until directions are requested
        // again.
        if (paused) return;

        cancelRefresh();

        refreshTimer = new DirectionsTimerTask(Helpers.wrapThis(this));
        _briroto.getHandler().postDelayed(refreshTimer, 60 * 1000);
    }

    private void cancelRefresh()
    {
        // refreshTimer is non-null only while _briroto is set, because stop cancels it before
        // clearing _briroto, so the handler lookup here has a platform.
        if (refreshTimer != null)
        {
            _briroto.getHandler().cancel(refreshTimer);
            refreshTimer = null;
        }
    }

    private void addLocationListener()
    {
        if (locationListener != null) return;

        locationListener = new LocationListener2(Helpers.wrapThis(this));
        _briroto.addListener(locationListener);
    }

    private void removeLocationListener()
    {
        if (locationListener == null) return;

        _briroto.removeListener(locationListener);
        locationListener = null;
    }

    /**
     * Request directions from current location to the destination.
     *
     * @param force Request eta even if we haven't moved very far since
     *   last request
     */
    private void requestDirections(boolean force)
    {
        // Only one query runs at a time: calls made while one is pending, while paused, or before
        // start are dropped, not queued.
        if (_briroto == null || directionsPending || paused) return;

        cancelRefresh();

        GLocation location = _briroto.getLocationManager().getLocation();
        // Without a location the request is deferred; the listener later calls onLocationAcquired,
        // which retries with force set.
        if (location == null)
        {
            addLocationListener();
            return;
        }

        // On a timer refresh, a move of less than 150.0 from the last queried location skips the
        // query; for example, a move of 80 resends lastEta with a fresh timestamp and reschedules
        // the timer.
        if (!force && lastLocation != null && location.distanceTo(lastLocation) < 150.0f)
        {
            // use last eta
            onDirectionsUpdated(_briroto.getTime(), lastEta, null);
            return;
        }

        directionsPending = true;
        // lastLocation changes only when a real query is sent, so small moves add up across
        // refreshes until they pass 150.0.
        lastLocation = location;

        GDirectionsManager directionsManager = _briroto.getDirectionsManager();
        GDirections directions = directionsManager.queryDirections(location, destination, directionsManager.getTravelMode());
        if (directions != null)
        {
            directions.addListener(new DirectionsListener(Helpers.wrapThis(this)));
        }
        else
        {
            // With no directions object, zeros are passed so tickets are not updated but the next
            // refresh is still scheduled.
            onDirectionsUpdated(0, 0, null);
        }
    }

    private void onLocationAcquired()
    {
        removeLocationListener();

        requestDirections(true);
    }

    private void onRefreshTimer()
    {
        // The fired task is forgotten first so that cancelRefresh inside requestDirections does
        // not try to cancel it.
        refreshTimer = null;

        requestDirections(false);
    }

    // event listener we use to catch location updates...
    private static class LocationListener2
        implements GEventListener
    {
        public LocationListener2(DestinationEtaTracker tracker)
        {
            this.tracker = tracker;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int event1, int event2, Object obj)
        {
            // Only the event pair that this listener logs as location acquired is acted on; other
            // events are ignored.
            if (1 == event1 && (event2 & 0x100) != 0)
            {
                Debug.log(3, "[LocationListener.eventsOccurred] Location acquired");

                // clear location listener and we are off and running
                tracker.onLocationAcquired();
            }
        }

        private DestinationEtaTracker tracker;
    }

    // event listener we use to track changes to the current directions...
    private static class DirectionsListener
        implements GEventListener
    {
        public DirectionsListener(DestinationEtaTracker tracker)
        {
            this.tracker = tracker;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int event1, int event2, Object obj)
        {
            // On the first matching event the ETA, its timestamp and the track go to the tracker,
            // then the listener removes itself from that directions object.
            if (19 == event1 && (event2 & 3) != 0)
            {
                Debug.log(3, "[DirectionListener.eventsOccurred] Directions Changed");

                GDirectionsPrivate updatedDirections = (GDirectionsPrivate)obj;
                tracker.onDirectionsUpdated(
                    updatedDirections.getEtaTs(),
                    updatedDirections.getEta(),
                    updatedDirections.getTrack()
                );

                updatedDirections.removeListener(Helpers.wrapThis(this));
            }
        }

        private DestinationEtaTracker tracker;
    }

    // runnable that triggers the periodic directions refresh
    private static class DirectionsTimerTask
        implements Runnable
    {
        public DirectionsTimerTask(DestinationEtaTracker tracker)
        {
            this.tracker = tracker;
        }

        @Override
        public void run()
        {
            Debug.log(3, "[DirectionsTimer.run] Fired");

            tracker.onRefreshTimer();
        }

        private DestinationEtaTracker tracker;
    }

    private GBrirotoPrivate _briroto;

    private GLatLng destination;
    private GHashtable<GTicketPrivate, Long> tickets;

    /**
     * Set from sending a query until its result reaches onDirectionsUpdated or stop; it blocks
     * further queries.
     */
    private boolean directionsPending;
    private GLocation lastLocation;
    private long lastEta;

    private boolean paused;

    private Runnable refreshTimer;
    private GEventListener locationListener;
}
