/*
 * start enables the detector and sweeps the history's tickets, and eventsOccurred feeds later
 * tickets to the same handoff method. stop disables it and forgets the sent ids, so a later start
 * sends them again. handoff drops tickets while stopped, foreign or inactive, and listens on a
 * ticket that has no id yet. Otherwise it records the id and posts a HandoffRetryRequest with the
 * provider name, profile and provider id given at construction.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

/**
 * Hands each active own ticket over to a handoff provider once it has an id. Tickets present at
 * start are handed off at once; later ones are found through the instance's ticket events (1,
 * 32768 added to history and 1, 131072 own ticket changed) and, once the server has created them,
 * through their own event (4, 1). Each ticket id is sent only once per session, and the request
 * keeps retrying only while this provider stays the active one.
 */
class TicketDetector implements GTicketDetector
{
    public TicketDetector(GBrirotoPrivate briroto, GPrimitive profile, String provider, String providerId)
    {
        _briroto = briroto;
        _profile = profile;
        _provider = provider;
        _providerId = providerId;
        _handedOff = new GHashtable<String, GTicket>();
    }

    @Override
    public void start()
    {
        // Set before the sweep, since handoff ignores every ticket while this is false.
        _started = true;

        GArray<GTicket> tickets = _briroto.getHistoryManager().getTickets();
        int count = tickets.length();
        for (int ii = 0; ii < count; ++ii)
        {
            handoff(tickets.at(ii));
        }
    }

    @Override
    public void stop()
    {
        _started = false;
        // Forgetting the ids lets a later start hand the same tickets off again.
        _handedOff.clear();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
    {
        // Other types or bits, or an extra that is not a ticket, are ignored.
        if ((((1 == type) && (0 != (events & (32768 | 131072)))) || ((4 == type) && (0 != (events & 1)))) && (extra instanceof GTicket))
        {
            handoff((GTicket)extra);
        }
    }

    private void handoff(GTicket ticket)
    {
        if (!_started || !ticket.isMine() || !ticket.isActive())
        {
            return;
        }

        // A ticket still waiting for its server id is picked up by its event (4, 1) once it has one.
        String id = ticket.getId();
        if (Helpers.isEmpty(id))
        {
            ticket.addListener(Helpers.<GTicketDetector>wrapThis(this));
            return;
        }
        if (_handedOff.containsKey(id))
        {
            return;
        }
        // Recorded before the post, so another event for this id sends nothing even while the
        // request is running.
        _handedOff.put(id, ticket);

        _briroto.getServerPost().invokeEndpoint(
            new HandoffRetryRequest(_briroto, (GTicketPrivate)ticket, _provider, _profile, _providerId), true);
    }

    private GBrirotoPrivate _briroto;
    private GPrimitive _profile;
    private String _provider;
    private String _providerId;
    private GHashtable<String, GTicket> _handedOff;
    private boolean _started;
}
