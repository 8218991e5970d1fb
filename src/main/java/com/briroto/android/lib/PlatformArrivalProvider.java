/*
 * Turns platform region-entry events into ticket arrival callbacks. start must run first: it
 * creates the ticket table, takes the location manager and registers a listener with it. addTicket
 * then wraps each ticket's destination in a circular region whose id is the ticket id, and asks
 * the location manager to monitor that region. When the listener sees an entry event,
 * onRegionEntered finds the ticket by region id, drops the event if the last known location is
 * farther away than the filter radius, and otherwise logs a diagnostic and calls the arrival
 * handler. stop removes every ticket and releases the listener.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class PlatformArrivalProvider implements ArrivalProvider {
    private GLocationManagerPrivate _locationManager;
    private GBriroto _briroto;
    /**
     * Radius of each destination circle. startMonitoring reads it when it builds a region, so a
     * new value from configure applies only to tickets added afterwards.
     */
    private double _arrivalRadius = 60.0;
    /**
     * Largest distance between the last known location and an entered region at which the entry
     * still counts as an arrival.
     */
    private double _filterRadius = 1000.0;
    /**
     * Maps a ticket id, which is also the id of that ticket's region, to the ticket, so an entered
     * region can be traced back to its ticket.
     */
    private GHashtable<String, GTicket> _ticketRegions;
    private ArrivalHandler _arrivalHandler;
    private ArrivalListener _listener;

    public PlatformArrivalProvider() {}

    /**
     * The table is created here rather than in the constructor, so addTicket, removeAllTickets and
     * onRegionEntered all need start to have run first.
     */
    @Override
    public void start(GBriroto briroto) {
        _ticketRegions = new GHashtable<>();
        _briroto = briroto;
        _locationManager = (GLocationManagerPrivate)briroto.getLocationManager();
        _listener = new ArrivalListener();
        _listener.register(_locationManager, Helpers.wrapThis(this));
    }

    /**
     * Unmonitors every region before it drops the table. Afterwards the table and listener are
     * null, so start must run again before any ticket method is used.
     */
    @Override
    public void stop() {
        removeAllTickets();
        _ticketRegions.clear();
        _ticketRegions = null;
        _listener.stop();
        _listener = null;
        _briroto = null;
    }

    /**
     * A null config, or a config missing a key, leaves the matching radius as it is.
     */
    @Override
    public void configure(GPrimitive config) {
        if (config == null) {
            return;
        }

        String filterRadiusKey = Helpers.staticString("filter_radius");
        String arrivalRadiusKey = Helpers.staticString("arrival_radius");
        if (config.hasKey(filterRadiusKey)) {
            _filterRadius = config.getDouble(filterRadiusKey);
        }
        if (config.hasKey(arrivalRadiusKey)) {
            _arrivalRadius = config.getDouble(arrivalRadiusKey);
        }
    }

    @Override
    public void setArrivalHandler(ArrivalHandler handler) {
        _arrivalHandler = handler;
    }

    /**
     * Null tickets are ignored. The cast means the ticket must be a GTicketPrivate, because the
     * region is stored on it.
     */
    @Override
    public void addTicket(GTicket ticket) {
        if (ticket == null) {
            return;
        }

        startMonitoring((GTicketPrivate)ticket);
    }

    @Override
    public void removeTicket(GTicket ticket) {
        if (ticket == null) {
            return;
        }
        stopMonitoring((GTicketPrivate)ticket);
    }

    /**
     * Collects the tickets first and removes them in a second pass, because removeTicket deletes
     * entries from the table, and the table must not change while its keys are being enumerated.
     */
    @Override
    public void removeAllTickets() {
        GVector<GTicket> tickets = new GVector<>();
        Enumeration<String> ticketsEnumeration = _ticketRegions.keys();
        String key;
        while (ticketsEnumeration.hasMoreElements()) {
            key = ticketsEnumeration.nextElement();
            tickets.addElement(_ticketRegions.get(key));
        }

        int length = tickets.length();
        for (int i = 0; i < length; i++) {
            removeTicket(tickets.at(i));
        }
    }

    /**
     * A ticket with no destination is not tracked. A ticket whose id is already in the table
     * replaces the earlier entry.
     */
    private void startMonitoring(GTicketPrivate ticket) {
        GPlace destination = ticket.getDestination();
        if (destination == null) {
            return;
        }
        String id = ticket.getId();
        GRegion region = new CircleRegion(destination.getLatitude(),
                destination.getLongitude(),
                _arrivalRadius,
                3,
                id);
        _ticketRegions.put(id, ticket);
        // stopMonitoring later reads this stored region to know what to unmonitor.
        ticket.setXoaRegion(region);

        _locationManager.startMonitoring(region);

        ((GBrirotoPrivate)_briroto).getDiagnosticsManager().logEvent(
                ticket,
                Helpers.staticString("arrival_detection"),
                Helpers.staticString("platform_arrival_provider"),
                Helpers.staticString("tracking_started")
        );
    }

    /**
     * A ticket with no stored region is left untouched, so removing the same ticket twice does
     * nothing the second time.
     */
    private void stopMonitoring(GTicketPrivate ticket) {
        GRegion region = ticket.getXoaRegion();
        if (region != null) {
            _locationManager.stopMonitoring(region);
            _ticketRegions.remove(ticket.getId());
            ticket.setXoaRegion(null);
        }
    }

    /**
     * The diagnostic is logged even when no arrival handler is set. The handler is called only if
     * one has been set.
     */
    private void notifyArrival(GTicket ticket) {
        if (Debug.getLevel() <= 1) {
            Helpers.log(1, "[Ticket arrival triggered] Provider: PlatformArrivalProvider ");
        }

        ((GBrirotoPrivate)_briroto).getDiagnosticsManager().logEvent(
                ticket,
                Helpers.staticString("arrival_detection"),
                Helpers.staticString("platform_arrival_provider"),
                Helpers.staticString("arrival_detected")
        );
        if (_arrivalHandler != null) {
            _arrivalHandler.onArrival(ticket);
        }
    }

    /**
     * An entry whose region id has no tracked ticket is ignored, and so is an entry the filter
     * radius rejects.
     */
    public void onRegionEntered(GRegion xoaRegion) {
        if (xoaRegion == null) {
            return;
        }

        GTicket ticket = _ticketRegions.get(xoaRegion.getId());
        if (ticket == null) {
            return;
        }

        if (!isWithinFilterRadius(xoaRegion)) {
            return;
        }

        notifyArrival(ticket);
    }

    /**
     * If there is no last known location, the entry is accepted. For example, with a filter radius
     * of 1000, a distance of 1200 returns false and is logged, while a distance of 800 returns
     * true.
     */
    private boolean isWithinFilterRadius(GRegion xoaRegion) {
        GLocation location = _locationManager.getLocationProvider().getLastKnownLocation();
        if (location == null) {
            return true;
        }

        double distance = location.distanceTo(xoaRegion);
        if (Debug.getLevel() <= 1) {
            StringBuilder sb = CoreFactory.createStringBuilder(500);
            Helpers.log(1, sb.append("[PlatformArrivalProvider.isLocationClose] Distance: ")
                    .append(Helpers.toString(distance, 0))
                    .append(" Filter radius: ")
                    .append(Helpers.toString(_filterRadius, 0)).toString());
        }
        if (distance > _filterRadius) {
            Helpers.log(1, "[PlatformArrivalProvider.isLocationClose] Filtering out region entered event with distance > filter radius.");
            return false;
        }

        return true;
    }

    /**
     * Keeps the location manager and the provider, so events from the manager can be routed to
     * onRegionEntered, and stop can unregister from the same manager.
     */
    private static class ArrivalListener implements GEventListener {
        private GLocationManager _locationManager;
        private PlatformArrivalProvider _arrivalProvider;

        public void register(GLocationManager locationManager, PlatformArrivalProvider arrivalProvider) {
            _locationManager = locationManager;
            _arrivalProvider = arrivalProvider;
            _locationManager.addListener(wrappedListener());
        }

        public void stop() {
            _locationManager.removeListener(wrappedListener());
        }

        @Override
        public void eventsOccurred(GBriroto gBriroto, int eventSource, int eventId, Object eventData) {
            // Region status events that report the region was entered
            if (8 == eventSource && (eventId & 0x10) != 0) {
                // The cast relies on these events carrying a GRegion as their data.
                GRegion region = (GRegion)eventData;
                _arrivalProvider.onRegionEntered(region);
            }
        }

        protected GEventListener wrappedListener() {
            return Helpers.wrapThis(this);
        }
    }
}
