/*
 * Keeps three lists: every ticket handed in (_tickets), the subset currently given to the arrival
 * providers (_monitored), and the ids of tickets already reported as arrived (_arrived).
 * addTicket, removeTicket, ticket and config events, and triggerXoAUpdate all funnel into update
 * or unmonitor, which keep _monitored and the providers in step. Providers report through the
 * inner Handler into arrived. start must run before tickets are added, since providers and the
 * handler are created there.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GXoAListener;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Detects arrival at the destination of the user's own active tickets. The arrival providers are
 * built from the config's XoA profile list (config key g.advXoaPrf): a profile with id
 * "platform_prox" runs the platform's region monitoring, "auto_prox" the in-process proximity
 * engine; each provider is configured with its profile. An arrival is reported once per ticket:
 * as instance event (1, 0x80000) with the ticket, to the XoA listener, and, when expire-on-arrival
 * is 1, by expiring the ticket.
 *
 * The history manager adds every ticket it holds and registers this object as a config listener;
 * own ticket changes (1, 131072) and the ticket's own event (4, 1), once the server has created it,
 * are followed here so tickets are watched once they are active, have an id and a destination.
 */
class XoAManager implements GEventListener
{
    public XoAManager()
    {
        _tickets = new GVector<GTicket>();
        _monitored = new GVector<GTicket>();
        _arrived = new GVector<String>();
        _providers = new GVector<ArrivalProvider>();
    }

    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // The handler must exist before startProviders, which passes it to every provider.
        _handler = new Handler(Helpers.wrapThis(this));
        startProviders();
        // Listening starts only after the providers exist, so a config event cannot rebuild them
        // half-built.
        _briroto.addListener(Helpers.wrapThis(this));
    }

    public void stop()
    {
        _briroto.removeListener(Helpers.wrapThis(this));
        stopProviders();
        _tickets.removeAllElements();
        // Clearing the arrived ids lets a restarted manager report the same tickets again.
        _arrived.removeAllElements();
        _handler = null;
        _listener = null;
        _briroto = null;
    }

    public void setXoAListener(GXoAListener listener)
    {
        _listener = listener;
    }

    /**
     * Hands the current state of every ticket to the providers again: watched tickets are
     * re-added, so a changed destination takes effect, and the others are checked anew.
     */
    public void triggerXoAUpdate()
    {
        if (null == _briroto)
        {
            return;
        }
        // A copy is iterated because unmonitor removes entries from _monitored.
        GVector<GTicket> monitored = new GVector<GTicket>(_monitored);
        int count = monitored.size();
        for (int ii = 0; ii < count; ++ii)
        {
            // After every ticket is unmonitored, update re-adds the eligible ones, so providers
            // receive each watched ticket afresh.
            unmonitor(monitored.elementAt(ii));
        }
        count = _tickets.size();
        for (int ii = 0; ii < count; ++ii)
        {
            update(_tickets.elementAt(ii));
        }
    }

    public void addTicket(GTicket ticket)
    {
        // A repeated add is ignored, so the ticket gets only one listener registration.
        if (_tickets.contains(ticket))
        {
            return;
        }
        _tickets.addElement(ticket);
        // The listener is registered before the first update, so a change after it is not missed.
        ticket.addListener(Helpers.wrapThis(this));
        update(ticket);
    }

    public void removeTicket(GTicket ticket)
    {
        // Unmonitored first, so providers drop the ticket while it is still known here.
        unmonitor(ticket);
        ticket.removeListener(Helpers.wrapThis(this));
        _tickets.removeElement(ticket);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
    {
        // Events dispatched late may arrive after stop.
        if (null == _briroto)
        {
            return;
        }
        if ((((1 == type) && (0 != (events & 131072))) || ((4 == type) && (0 != (events & 1)))) && (extra instanceof GTicket))
        {
            GTicket ticket = (GTicket)extra;
            if (_tickets.contains(ticket))
            {
                update(ticket);
            }
        }
        else if ((11 == type) && (0 != (events & 1)))
        {
            // The XoA profile may have changed; providers are rebuilt only when it did.
            GPrimitive profiles = _briroto.getConfigPrivate().getXoaProfile();
            // A null profile list leaves the current providers running; a list equal to the copy
            // taken at the last start changes nothing.
            if ((null != profiles) && ((null == _profiles) || !profiles.isEqual(_profiles)))
            {
                // stopProviders empties _monitored, so the following triggerXoAUpdate has nothing
                // to unmonitor and hands every eligible ticket to the new providers.
                stopProviders();
                startProviders();
                triggerXoAUpdate();
            }
        }
    }

    private void update(GTicket ticket)
    {
        String id = ticket.getId();
        // A ticket is watched only while it is the user's own, active, has an id and a
        // destination, and has not arrived yet; losing any of these unmonitors it.
        boolean eligible = ticket.isMine() && ticket.isActive() && !Helpers.isEmpty(id) &&
                           (null != ticket.getDestination()) && !_arrived.contains(id);
        // An eligible ticket that is already monitored is left alone, so providers never get it
        // twice.
        if (eligible && !_monitored.contains(ticket))
        {
            _monitored.addElement(ticket);
            int count = _providers.size();
            for (int ii = 0; ii < count; ++ii)
            {
                _providers.elementAt(ii).addTicket(ticket);
            }
        }
        else if (!eligible)
        {
            unmonitor(ticket);
        }
    }

    private void unmonitor(GTicket ticket)
    {
        // removeElement reports whether the ticket was monitored, so providers are only told to
        // remove tickets they were given.
        if (!_monitored.removeElement(ticket))
        {
            return;
        }
        int count = _providers.size();
        for (int ii = 0; ii < count; ++ii)
        {
            _providers.elementAt(ii).removeTicket(ticket);
        }
    }

    private void arrived(GTicket ticket)
    {
        // Several providers may report the same ticket; only the first report counts.
        if ((null == _briroto) || !_monitored.contains(ticket))
        {
            return;
        }
        // Unmonitoring first makes any later report of the same ticket fail the check above.
        unmonitor(ticket);
        // Recording the id keeps update from watching this ticket again, even after it is removed
        // and added back.
        _arrived.addElement(ticket.getId());

        // The instance event, the listener and the optional expiry happen in this order, each once
        // per ticket.
        _briroto.eventsOccurred(_briroto, 1, 0x80000, ticket);
        if (null != _listener)
        {
            _listener.ticketArrived(ticket);
        }
        if (1 == _briroto.getConfigPrivate().getExpireOnArrival())
        {
            ticket.expire();
        }
    }

    private void startProviders()
    {
        _profiles = _briroto.getConfigPrivate().getXoaProfile();
        if (null == _profiles)
        {
            return;
        }
        // The providers are built from this clone, and later profile changes are compared against
        // it.
        _profiles = _profiles.clone();
        int count = _profiles.size();
        for (int ii = 0; ii < count; ++ii)
        {
            GPrimitive profile = _profiles.get(ii);
            String id = profile.getString(Helpers.staticString("id"));
            ArrivalProvider provider;
            if (Helpers.safeEquals(id, Helpers.staticString("platform_prox")))
            {
                provider = new PlatformArrivalProvider();
            }
            else if (Helpers.safeEquals(id, Helpers.staticString("auto_prox")))
            {
                provider = new AutoProxArrivalProvider();
            }
            else
            {
                // Profiles with any other id get no provider.
                continue;
            }
            // Each provider is started, then configured with its profile, then given the handler,
            // before it is listed.
            provider.start(_briroto);
            provider.configure(profile);
            provider.setArrivalHandler(_handler);
            _providers.addElement(provider);
        }
    }

    private void stopProviders()
    {
        int count = _providers.size();
        for (int ii = 0; ii < count; ++ii)
        {
            _providers.elementAt(ii).stop();
        }
        _providers.removeAllElements();
        // New providers know no tickets, so nothing counts as monitored until update runs again.
        _monitored.removeAllElements();
        _profiles = null;
    }

    /**
     * Forwards provider reports to the manager's arrived, which is private.
     */
    private static class Handler implements ArrivalHandler
    {
        public Handler(XoAManager manager)
        {
            _manager = manager;
        }

        @Override
        public void onArrival(GTicket ticket)
        {
            _manager.arrived(ticket);
        }

        private XoAManager _manager;
    }

    private GBrirotoPrivate _briroto;
    private GXoAListener _listener;
    private Handler _handler;
    private GPrimitive _profiles;
    private GVector<ArrivalProvider> _providers;
    private GVector<GTicket> _tickets;
    private GVector<GTicket> _monitored;
    private GVector<String> _arrived;
}
