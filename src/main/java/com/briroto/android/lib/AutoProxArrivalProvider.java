/*
 * Turns a ticket's destination into a circular region watched by a LocalProximityProvider, and
 * reports entry into that region as the ticket's arrival. start wires two helpers.
 * ProximityForwarder passes region entries from the provider back to regionEntered, and
 * LocationEventListener feeds the current user's location updates into the provider. addTicket and
 * removeTicket keep regionsByTicket and the provider's monitored regions in step. regionEntered
 * maps a region back to its ticket, logs a diagnostics event and calls the arrival handler; start
 * must run before any ticket is added.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Arrival provider that watches an in-process proximity engine to detect arrivals.
 */
class AutoProxArrivalProvider implements ArrivalProvider
{
    private GBriroto briroto;
    private ArrivalHandler listener;
    private LocationEventListener locationListener;
    /**
     * The key is the ticket object and the value is the region made for it in addTicket;
     * regionEntered searches this table by value.
     */
    private GHashtable<GTicket, GRegion> regionsByTicket;
    private GProximityProvider proximityProvider;

    /**
     * Only region entries are forwarded; leaving a region is ignored.
     */
    private static class ProximityForwarder implements GProximityListener
    {
        private AutoProxArrivalProvider owner;

        public ProximityForwarder(AutoProxArrivalProvider owner)
        {
            this.owner = owner;
        }

        @Override
        public void regionEntered(GRegion region)
        {
            owner.regionEntered(region);
        }

        @Override
        public void regionLeft(GRegion region) { }
    }

    /**
     * Registers itself on the instance in attach and unregisters in stop, both times through
     * Helpers.wrapThis.
     */
    private static class LocationEventListener implements GEventListener
    {
        private AutoProxArrivalProvider owner;
        private GBriroto briroto;

        public void attach(AutoProxArrivalProvider owner, GBriroto briroto)
        {
            this.owner = owner;
            this.briroto = briroto;
            this.briroto.addListener(asListener());
        }

        public void stop()
        {
            briroto.removeListener(asListener());
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int events, int flags, Object extra)
        {
            // Forward location updates of the current user
            if (1 == events)
            {
                if (0 != (flags & 0x100))
                {
                    GLocation loc = this.briroto.getUserManager().getSelf().getLocation();
                    owner.locationChanged(loc);
                }
            }
        }

        protected GEventListener asListener()
        {
            return Helpers.wrapThis(this);
        }
    }

    @Override
    public void configure(GPrimitive config) { }

    @Override
    public void start(GBriroto briroto)
    {
        // A fresh table is made on each start, and the provider runs on the instance's handler.
        regionsByTicket = new GHashtable<GTicket, GRegion>();
        this.briroto = briroto;
        this.proximityProvider = new LocalProximityProvider(this.briroto.getHandler());
        ProximityForwarder proxForwarder = new ProximityForwarder(Helpers.wrapThis(this));
        this.proximityProvider.setProximityListener(proxForwarder);
        this.locationListener = new LocationEventListener();
        this.locationListener.attach(Helpers.wrapThis(this), this.briroto);
    }

    @Override
    public void stop()
    {
        // Tickets are removed while the table still exists, so each region is unmonitored before
        // the table is dropped.
        removeAllTickets();
        regionsByTicket = null;
        listener = null;
        this.locationListener.stop();
        this.locationListener = null;
        this.briroto = null;
    }

    @Override
    public void setArrivalHandler(ArrivalHandler listener)
    {
        this.listener = listener;
    }

    @Override
    public void addTicket(GTicket ticket)
    {
        GPlace destination = ticket.getDestination();
        String ticketId = ticket.getId();
        // The region is centred on the destination's coordinates, built with the fixed values 60d
        // and 3d, and tagged with the ticket id.
        CircleRegion arrivalRegion = new CircleRegion(destination.getLatitude(), destination.getLongitude(), 60d, 3d, ticketId);
        regionsByTicket.put(ticket, arrivalRegion);
        proximityProvider.startMonitoring(arrivalRegion);
        ((GBrirotoPrivate)briroto).getDiagnosticsManager().logEvent(ticket,
                                                                    Helpers.staticString("arrival_detection"),
                                                                    Helpers.staticString("autoprox_arrival_provider"),
                                                                    Helpers.staticString("tracking_started"));
    }

    @Override
    public void removeTicket(GTicket ticket)
    {
        // For an unknown ticket nothing is unmonitored, and the remove below changes nothing.
        GRegion region = regionsByTicket.get(ticket);
        if (null != region)
        {
            proximityProvider.stopMonitoring(region);
        }
        regionsByTicket.remove(ticket);
    }

    @Override
    public void removeAllTickets()
    {
        // Keys are copied first because removeTicket deletes entries from the table being
        // enumerated.
        GVector<GTicket> ticketList = new GVector<GTicket>();
        Enumeration<GTicket> ticketKeys = regionsByTicket.keys();
        while (ticketKeys.hasMoreElements())
        {
            GTicket ticket = ticketKeys.nextElement();
            ticketList.addElement(ticket);
        }
        int length = ticketList.length();
        for (int ii = 0; ii < length; ++ii)
        {
            GTicket ticket = ticketList.at(ii);
            removeTicket(ticket);
        }
    }

    public void regionEntered(GRegion region)
    {
        // Find region to ticket mapping
        Enumeration<GTicket> e = regionsByTicket.keys();
        GTicket ticket = null;
        while (e.hasMoreElements())
        {
            GTicket cur = e.nextElement();
            // Matching is by identity, so only region objects created in addTicket are found; a
            // region whose ticket was removed yields no arrival.
            if (regionsByTicket.get(cur) == region)
            {
                ticket = cur;
            }
        }
        if (null != ticket)
        {
            // Print arrival message to log
            if (Debug.getLevel() <= 1)
            {
                Helpers.log(1, "[Ticket arrival triggered]" +
                               " Provider: AutoProxProvider ");
            }

            // Log event
            ((GBrirotoPrivate)briroto).getDiagnosticsManager().logEvent(ticket,
                                                                        Helpers.staticString("arrival_detection"),
                                                                        Helpers.staticString("autoprox_arrival_provider"),
                                                                        Helpers.staticString("arrival_detected"));

            // Pass notice upstream
            if (null != listener)
            {
                listener.onArrival(ticket);
            }
        }
    }

    public void locationChanged(GLocation loc)
    {
        // The provider receives each user location here and may call back into regionEntered
        // through ProximityForwarder.
        proximityProvider.locationChanged(loc);
    }
}
