/*
 * Keeps the list of local triggers, starts the watcher each one needs when it is added, and stops
 * that watching when the last trigger needing it is removed. Region events, timers, arrivals and
 * departures all end in fire, which removes each trigger and reports it. Remote triggers are not
 * watched here: the create, delete and list calls update a local copy only when the server
 * answers. start must come before any add, since adds and remote calls do nothing while no engine
 * is set, and stop undoes everything and clears the listeners.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GRemoteTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrigger;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Watches the local triggers and reports each one once, as event (15, 4) with the trigger as
 * source, then drops it. Region triggers (type 1) use the location manager's regions, time
 * triggers (2) the handler, arrival (4) and departure (5) triggers the platform providers, which
 * are made on first use. Remote triggers are kept by the server (users/self/triggers), which runs
 * their actions; a change of their list is event (15, 1), a failed call (15, 2) with the error.
 */
class TriggersManagerImpl implements GTriggersManagerPrivate, GEventListener, ArrivalHandler, DepartureHandler
{
    public TriggersManagerImpl()
    {
        _sink = new CommonSink(Helpers.staticString("TriggersManager"));
        _triggers = new GVector<GTrigger>();
        _timers = new GHashtable<GTrigger, Runnable>();
        _remoteTriggers = new GVector<GRemoteTrigger>();
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    @Override
    public void stop()
    {
        // Copied first, because removing changes the list.
        GVector<GTrigger> triggers = new GVector<GTrigger>(_triggers);
        for (GTrigger trigger : triggers)
        {
            // Triggers are removed while the location manager and providers are still set, because
            // removing a trigger calls into them.
            removeLocalTrigger(trigger);
        }
        if (null != _locationManager)
        {
            // The listener is taken off before the reference is dropped, so no more region events
            // reach this manager.
            _locationManager.removeListener(Helpers.wrapThis(this));
            _locationManager = null;
        }
        if (null != _arrivalProvider)
        {
            _arrivalProvider.stop();
            _arrivalProvider = null;
        }
        if (null != _departureProvider)
        {
            _departureProvider.stop();
            _departureProvider = null;
        }
        _remoteTriggers.removeAllElements();
        _sink.removeAllListeners();
        _briroto = null;
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    /**
     * A trigger already added, or one of a type not watched here, is ignored.
     */
    @Override
    public void addLocalTrigger(GTrigger trigger)
    {
        // Without an engine the trigger is neither watched nor kept, so it must be added again
        // after start.
        if ((null == _briroto) || _triggers.contains(trigger))
        {
            return;
        }

        switch (trigger.getType())
        {
            case 1:
            {
                // The first region trigger fetches the location manager and registers this manager
                // as its listener.
                locationManager().startMonitoring(((GGeoTrigger)trigger).getRegion());
                break;
            }

            case 2:
            {
                // The timer is kept by trigger so removeLocalTrigger can cancel it before it runs.
                Runnable timer = new TimerTask(Helpers.wrapThis(this), trigger);
                _timers.put(trigger, timer);
                // A time already past fires on the next turn of the handler.
                long delay = Math.max(0, ((GChronoTrigger)trigger).getTime() - _briroto.getTime());
                // Example: a trigger time of 10000 with engine time 7000 posts the timer 3000 ms
                // ahead; a time of 5000 gives a delay of 0.
                _briroto.getHandler().postDelayed(timer, delay);
                break;
            }

            case 4:
            {
                GArrivalTriggerPrivate arrival = (GArrivalTriggerPrivate)trigger;
                // The provider is made and started on first use, then configured with this
                // trigger's settings before its ticket is added.
                arrivalProvider().configure(arrival.getConfig());
                _arrivalProvider.addTicket(arrival.getMonitoredTicket());
                break;
            }

            case 5:
            {
                GDepartureTriggerPrivate departure = (GDepartureTriggerPrivate)trigger;
                departureProvider().configure(departure.getConfig());
                _departureProvider.addPlace(departure.getLocation());
                break;
            }

            default:
            {
                // Unknown types return before being listed, so removing them later does nothing.
                return;
            }
        }

        _triggers.addElement(trigger);
    }

    @Override
    public void removeLocalTrigger(GTrigger trigger)
    {
        // Removing a trigger not in the list does nothing, which lets fire and the arrival and
        // departure loops remove the same trigger twice.
        if (!_triggers.removeElement(trigger))
        {
            return;
        }

        switch (trigger.getType())
        {
            case 1:
            {
                // The location manager is set here because adding a region trigger created it.
                _locationManager.stopMonitoring(((GGeoTrigger)trigger).getRegion());
                break;
            }

            case 2:
            {
                // The entry goes even when the timer itself fired the trigger, so the table does
                // not keep fired triggers.
                Runnable timer = _timers.remove(trigger);
                if ((null != timer) && (null != _briroto))
                {
                    _briroto.getHandler().cancel(timer);
                }
                break;
            }

            case 4:
            {
                // Other arrival triggers may watch the same ticket.
                GArrivalTriggerPrivate arrival = (GArrivalTriggerPrivate)trigger;
                // The trigger is already out of the list, so this search finds only other triggers
                // on the same ticket id; the ticket stays watched while one remains.
                if (null == findArrivalTrigger(arrival.getMonitoredTicketId()))
                {
                    _arrivalProvider.removeTicket(arrival.getMonitoredTicket());
                }
                break;
            }

            case 5:
            {
                GPlace place = ((GDepartureTriggerPrivate)trigger).getLocation();
                // Likewise the place stays watched while another departure trigger has the same
                // coordinates, and a trigger without a place has nothing to remove.
                if ((null != place) && (null == findDepartureTrigger(place)))
                {
                    _departureProvider.removePlace(place);
                }
                break;
            }
        }
    }

    ////////////////////////////////////////////////////////////
    // Remote triggers
    ////////////////////////////////////////////////////////////

    /**
     * The trigger takes its id from the server's reply.
     */
    @Override
    public void addRemoteTrigger(GRemoteTrigger trigger)
    {
        if (null == _briroto)
        {
            return;
        }
        GPrimitive payload = CoreFactory.createPrimitive(2);
        // The trigger is encoded into the request body; its id is filled in only when the reply
        // reaches remoteSucceeded.
        trigger.encode(payload, 0);
        _briroto.getServerPost().invokeEndpoint(new CreateTriggersEndpoint(new RemoteCallback(Helpers.wrapThis(this), trigger), payload), true);
    }

    @Override
    public void removeRemoteTrigger(GRemoteTrigger trigger)
    {
        if (null == _briroto)
        {
            return;
        }
        // The local copy loses the trigger only once the server confirms the delete.
        _briroto.getServerPost().invokeEndpoint(new DeleteTriggerEndpoint(new RemoteCallback(Helpers.wrapThis(this), trigger), trigger.getId()), true);
    }

    @Override
    public void refreshRemoteTriggers()
    {
        if (null == _briroto)
        {
            return;
        }
        // A refresh carries no trigger, so the change event it causes has a null source.
        _briroto.getServerPost().invokeEndpoint(new TriggersEndpoint(new RemoteCallback(Helpers.wrapThis(this), null)), true);
    }

    @Override
    public GArray<GRemoteTrigger> getRemoteTriggers()
    {
        // The live list is returned and is rebuilt in place on every refresh.
        return _remoteTriggers;
    }

    private void remoteSucceeded(ApiEndpoint endpoint, GRemoteTrigger trigger, GPrimitive body)
    {
        // Replies that arrive after stop are dropped.
        if (null == _briroto)
        {
            return;
        }
        if (endpoint instanceof CreateTriggersEndpoint)
        {
            // The reply body is decoded into the caller's trigger object, which is then kept.
            trigger.decode(body);
            _remoteTriggers.addElement(trigger);
        }
        else if (endpoint instanceof DeleteTriggerEndpoint)
        {
            // The loop runs backwards so removing an element does not shift one not yet checked;
            // every entry with the id goes.
            for (int i = _remoteTriggers.size() - 1; i >= 0; --i)
            {
                if (Helpers.safeEquals(trigger.getId(), _remoteTriggers.elementAt(i).getId()))
                {
                    _remoteTriggers.removeElementAt(i);
                }
            }
        }
        else
        {
            // A refresh rebuilds the list from the reply; entries of unknown rule types are
            // skipped, so the list can be shorter than the reply.
            _remoteTriggers.removeAllElements();
            GPrimitive list = body.get(Helpers.staticString("triggers"));
            for (int i = 0; (null != list) && (i < list.size()); ++i)
            {
                GRemoteTrigger item = decodeRemoteTrigger(list.get(i));
                if (null != item)
                {
                    _remoteTriggers.addElement(item);
                }
            }
        }
        // Sent for all three calls; the source is the trigger given to the call, null on refresh.
        _sink.eventsOccurred(_briroto, 15, 1, trigger);
    }

    private void remoteFailed(String error)
    {
        if (null != _briroto)
        {
            _sink.eventsOccurred(_briroto, 15, 2, error);
        }
    }

    /**
     * The rule's type tells the kind of trigger; null for a rule this side does not know.
     */
    private static GRemoteTrigger decodeRemoteTrigger(GPrimitive data)
    {
        // The kind is read from event.rule.type; a missing level at any step leaves the type null.
        GPrimitive event = data.get(Helpers.staticString("event"));
        GPrimitive rule = (null == event) ? null : event.get(Helpers.staticString("rule"));
        String type = (null == rule) ? null : rule.getString(Helpers.staticString("type"));
        GRemoteTrigger trigger;
        if (Helpers.safeEquals(type, Helpers.staticString("geo_circle")))
        {
            trigger = new InviteGeoTrigger();
        }
        else if (Helpers.safeEquals(type, Helpers.staticString("eta")))
        {
            trigger = new InviteEtaTrigger();
        }
        else
        {
            return null;
        }
        // The whole entry, not only the rule, is decoded into the new trigger.
        trigger.decode(data);
        return trigger;
    }

    ////////////////////////////////////////////////////////////
    // Location manager events: regions entered (16) and left (32)
    ////////////////////////////////////////////////////////////

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int events, Object source)
    {
        // Only location manager events of type 8 with an enter (16) or leave (32) bit and a region
        // as source are handled; 48 is the two bits together.
        if ((8 != type) || (0 == (events & 48)) || (null == source))
        {
            return;
        }

        // Region triggers give their region the trigger's id, and geofence events carry only the
        // id, so the id is what is matched.
        String id = ((GRegion)source).getId();
        // Enter maps to transition 1 and leave to 2; if both bits arrive, enter wins. Example:
        // events 32 gives 2, so a region trigger whose transition mask is 2 or 3 fires and one
        // with mask 1 does not.
        int transition = (0 != (events & 16)) ? 1 : 2;
        // Matches are collected first and fired after the loop, because fire removes triggers from
        // the list being walked.
        GVector<GTrigger> fired = new GVector<GTrigger>();
        for (GTrigger trigger : _triggers)
        {
            if ((1 == trigger.getType()) &&
                Helpers.safeEquals(id, trigger.getId()) &&
                (0 != (((GGeoTrigger)trigger).getTransition() & transition)))
            {
                fired.addElement(trigger);
            }
        }
        fire(fired);
    }

    ////////////////////////////////////////////////////////////
    // ArrivalHandler / DepartureHandler
    ////////////////////////////////////////////////////////////

    @Override
    public void onArrival(GTicket ticket)
    {
        GVector<GTrigger> fired = new GVector<GTrigger>();
        GTrigger trigger;
        // Each fired trigger is removed, so the next search finds the next one.
        while (null != (trigger = findArrivalTrigger(ticket.getId())))
        {
            removeLocalTrigger(trigger);
            fired.addElement(trigger);
        }
        fire(fired);
    }

    @Override
    public void onDeparture(GPlace place)
    {
        GVector<GTrigger> fired = new GVector<GTrigger>();
        GTrigger trigger;
        // As in onArrival, each found trigger is removed so the search moves on; fire then removes
        // it again, which does nothing.
        while (null != (trigger = findDepartureTrigger(place)))
        {
            removeLocalTrigger(trigger);
            fired.addElement(trigger);
        }
        fire(fired);
    }

    ////////////////////////////////////////////////////////////
    // Private
    ////////////////////////////////////////////////////////////

    /**
     * Each trigger is dropped before it is reported, so a listener may add it again. A trigger
     * with auto-send sends its ticket.
     */
    private void fire(GVector<GTrigger> triggers)
    {
        for (GTrigger trigger : triggers)
        {
            // For triggers fired by region events or a timer this is the first removal; for
            // arrival and departure ones it does nothing.
            removeLocalTrigger(trigger);
            // A listener may have stopped the manager while handling an earlier trigger; then the
            // rest are not reported.
            if (null == _briroto)
            {
                return;
            }
            if (trigger.autoSend() && (null != trigger.getTicket()))
            {
                // The ticket is sent before listeners hear of the trigger.
                _briroto.sendTicket(trigger.getTicket());
            }
            _sink.eventsOccurred(_briroto, 15, 4, trigger);
        }
    }

    private GArrivalTriggerPrivate findArrivalTrigger(String ticketId)
    {
        for (GTrigger trigger : _triggers)
        {
            if ((4 == trigger.getType()) &&
                Helpers.safeEquals(ticketId, ((GArrivalTriggerPrivate)trigger).getMonitoredTicketId()))
            {
                return (GArrivalTriggerPrivate)trigger;
            }
        }
        return null;
    }

    /**
     * Places match by coordinates, as the departure provider matches them.
     */
    private GDepartureTriggerPrivate findDepartureTrigger(GPlace place)
    {
        for (GTrigger trigger : _triggers)
        {
            if (5 == trigger.getType())
            {
                GPlace location = ((GDepartureTriggerPrivate)trigger).getLocation();
                // Coordinates must be exactly equal as doubles; a place that differs in the last
                // digit counts as another place.
                if ((null != location) && (location.getLatitude() == place.getLatitude()) && (location.getLongitude() == place.getLongitude()))
                {
                    return (GDepartureTriggerPrivate)trigger;
                }
            }
        }
        return null;
    }

    private GLocationManagerPrivate locationManager()
    {
        // Only reached after addLocalTrigger has checked that an engine is set.
        if (null == _locationManager)
        {
            _locationManager = _briroto.getLocationManagerPrivate();
            _locationManager.addListener(Helpers.wrapThis(this));
        }
        return _locationManager;
    }

    private ArrivalProvider arrivalProvider()
    {
        if (null == _arrivalProvider)
        {
            _arrivalProvider = new PlatformArrivalProvider();
            // Made once and kept until stop, which stops it and drops the reference.
            _arrivalProvider.start(_briroto);
            _arrivalProvider.setArrivalHandler(Helpers.wrapThis(this));
        }
        return _arrivalProvider;
    }

    private DepartureProvider departureProvider()
    {
        if (null == _departureProvider)
        {
            _departureProvider = new PlatformDepartureProvider();
            _departureProvider.start(_briroto);
            _departureProvider.setDepartureHandler(Helpers.wrapThis(this));
        }
        return _departureProvider;
    }

    /**
     * Runs on the engine's handler when a time trigger is due, and fires that one trigger.
     */
    private static class TimerTask implements Runnable
    {
        public TimerTask(TriggersManagerImpl manager, GTrigger trigger)
        {
            _manager = manager;
            _trigger = trigger;
        }

        @Override
        public void run()
        {
            GVector<GTrigger> fired = new GVector<GTrigger>();
            fired.addElement(_trigger);
            _manager.fire(fired);
        }

        private TriggersManagerImpl _manager;
        private GTrigger _trigger;
    }

    /**
     * Ties a server reply to the trigger it concerns, so remoteSucceeded knows which one was
     * created or deleted.
     */
    private static class RemoteCallback implements ApiEndpoint.RequestCallback
    {
        public RemoteCallback(TriggersManagerImpl manager, GRemoteTrigger trigger)
        {
            _manager = manager;
            _trigger = trigger;
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive body)
        {
            onSuccess(endpoint, body, null);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive body, GPrimitive page)
        {
            // The page of a paged reply is ignored; only the body is used.
            _manager.remoteSucceeded(endpoint, _trigger, body);
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String error)
        {
            _manager.remoteFailed(error);
        }

        private TriggersManagerImpl _manager;
        private GRemoteTrigger _trigger;
    }

    private CommonSink _sink;
    private GBrirotoPrivate _briroto;
    private GVector<GTrigger> _triggers;
    /**
     * Time triggers mapped to their posted timers, so a timer can be cancelled when its trigger is
     * removed.
     */
    private GHashtable<GTrigger, Runnable> _timers;
    private GLocationManagerPrivate _locationManager;
    private ArrivalProvider _arrivalProvider;
    private DepartureProvider _departureProvider;
    /**
     * The local copy of the server's remote triggers.
     */
    private GVector<GRemoteTrigger> _remoteTriggers;
}
