package com.briroto.enroute.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GDirectionsManagerPrivate;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteEvents;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GEtaPlanner;

/**
 * Calculates potential ETAs for a series of stops
 */
class EtaPlanner implements GEtaPlanner, GEventListener
{
    /**
     * Events to this planner's listeners go through _commonSource on the manager's handler.
     */
    public EtaPlanner(GEnRouteManager enRouteManager)
    {
        _enRouteManager = (GEnRouteManagerPrivate) enRouteManager;
        _commonSource = new CommonSource(StringLookup.str("EtaPlanner"), _enRouteManager.getHandler());
        _briroto = _enRouteManager.getBriroto();
        // Init other stuff
        _lengths = new GHashtable<GLatLng, Long>();
        _directionRequests = new GVector<GDirections>();
    }

    @Override
    public void stop()
    {
        // Release callbacks
        abort();

        // Resets
        _commonSource = null;
        if (_stops != null)
        {
            _stops.removeAllElements();
            _stops = null;
        }
        _lengths = null;
        _directionRequests = null;
    }

    /**
     * Each query replaces the previous one. Pending requests and stored leg lengths from it are
     * discarded first.
     */
    @Override
    public void query(GLatLng origin, GVector<Object> destinations, long stopoverTime)
    {
        abort();

        // Store parameters
        _origin = origin;
        _stops = new GVector<GLatLng>();
        for (Object dest : destinations)
        {
            // Every destination must be a GLatLng, or the cast throws.
            _stops.addElement((GLatLng)dest);
        }
        _stopoverTime = stopoverTime;

        // Queue up the ETA calculation requests for all stops in order
        GLatLng from = _origin;
        int length = _stops.length();
        // Legs chain: origin to stop 0, then stop 0 to stop 1, and so on.
        for (int ii=0; ii<length; ++ii)
        {
            // Get the destination of this stop
            GLatLng to = _stops.at(ii);

            // Queue up the ETA calculation request
            queryEta(from, to);

            // Mark stop as origin for next stop
            from = to;
        }
    }

    @Override
    public void abort()
    {
        abortCallbacks();
        _lengths.clear();
    }

    /**
     * Query ETA between two points
     * @param destination1 First destination
     * @param destination2 Second destination
     */
    private void queryEta(GLatLng destination1, GLatLng destination2)
    {
        // Check that we have the destinations
        if (destination1 == null || destination2 == null)
        {
            // A leg with a null end gets no request, so its stop keeps reporting -1.
            return;
        }

        // Request directions
        GDirections request = ((GDirectionsManagerPrivate)_briroto.getDirectionsManager()).queryDirections(
                destination1, destination2, 0);
        if (request != null)
        {
            // Set listener
            request.addListener(Helpers.wrapThis(this));
            // Kept so abortCallbacks can detach the listener from requests still in flight.
            _directionRequests.addElement(request);
        }
    }

    /**
     * The leg length is stored under the destination the directions request reports.
     */
    private void directionsFetched(GLatLng destination, long eta, GTrack track)
    {
        // Clamp negative ETA
        if (0 > eta)
        {
            eta = 0;
        }

        // Always store the length
        _lengths.put(destination, eta);
        // The whole list is recomputed and reported after every single result.
        calculateEtas();
    }

    /**
     * ETAs accumulate a stopover plus each leg from 0. With stopover 300000 and legs 600000 and
     * 400000, the report is 900000 and 1600000.
     */
    private void calculateEtas()
    {
        // Go through the waypoint ETAs and update ones that can be updated
        GVector<Long> etas = new GVector<Long>();
        int length = _stops.length();
        long earlierEta = 0;
        boolean legMissing = false;
        for (int ii=0; ii<length; ++ii)
        {
            // Get destination for this stop
            GLatLng stop = _stops.at(ii);

            // Check if we have length for the waypoint we're about to process. If we do not
            // have length for it or any earlier leg yet, report -1 for this stop.
            Object data = (stop == null) ? null : _lengths.get(stop);
            if (data == null || legMissing)
            {
                // -1 marks a stop whose leg, or an earlier leg, has not been received yet.
                legMissing = true;
                etas.addElement(-1L);
            }
            else
            {
                // Calculate ETA for this stop
                long notchLength = (Long) data;
                earlierEta += _stopoverTime + notchLength;
                etas.addElement(earlierEta);
            }
        }
        // Update the ETAs
        etasUpdated(etas);
    }

    private void abortCallbacks()
    {
        // Remove directions request listeners
        int length = _directionRequests.length();
        for (int ii = 0; ii<length; ++ii)
        {
            _directionRequests.at(ii).removeListener(Helpers.wrapThis(this));
        }

        // Clear the list of ongoing direction requests
        _directionRequests.removeAllElements();
    }

    /**
     * Goes through the GSource overload to _commonSource, so listeners get type 7, flag 1 and the
     * ETA vector as extra1.
     */
    private void etasUpdated(GVector<Long> etas)
    {
        // Notify about the updated ETA
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_ETA_PLANNER, EnRouteEvents.ETA_PLANNER_ETAS_UPDATED, etas, null);
    }

    @Override
    public void eventsOccurred(GBriroto subject, int type, int flags, Object extra)
    {
        // Directions request finished
        if (19 == type)
        {
            if ((flags & 3) != 0)
            {
                // Check if this request is being waited for
                GDirections directions = (GDirections)extra;
                // The listener is dropped before handling so each request reports once.
                directions.removeListener(Helpers.wrapThis(this));
                _directionRequests.removeElement(directions);
                directionsFetched(directions.getDestination(), directions.getEta(), directions.getTrack());
            }
        }
    }

    @Override
    public boolean addListener(GListener listener)
    {
        return _commonSource.addListener(listener);
    }

    @Override
    public boolean removeListener(GListener listener)
    {
        return _commonSource.removeListener(listener);
    }

    @Override
    public GArray<GListener> getListeners()
    {
        return _commonSource.getListeners();
    }

    @Override
    public void eventsOccurred(GSource subject, int type, int flags, Object extra1, Object extra2)
    {
        _commonSource.eventsOccurred(subject, type, flags, extra1, extra2);
    }

    /// List of destinations
    private GVector<GLatLng>    _stops;

    /// The origin to calculate ETA between
    private GLatLng             _origin;

    /// Enroute manager
    private GEnRouteManagerPrivate   _enRouteManager;

    /// Briroto object
    private GBriroto       		_briroto;

    /// Common Source implementation
    private GSource             _commonSource;

    /// Length of each leg, keyed by its destination
    private GHashtable<GLatLng, Long>   _lengths;

    /// Currently active directions requests for calculating distance to next stop
    private GVector<GDirections>        _directionRequests;

    /// Time between waypoints to calculate for ETAs
    private long                _stopoverTime;
}
