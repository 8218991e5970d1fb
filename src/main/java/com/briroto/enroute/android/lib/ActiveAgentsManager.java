/*
 * Keeps the list of agents active for an organization and tells listeners when that list changes.
 * The en route manager given at construction supplies both the self agent and the handler that
 * events run through, and a CommonSource does all listener bookkeeping and delivery. The lifecycle
 * is construct, then start with an organization, then stop, which clears the list and drops every
 * reference the manager holds.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteEvents;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOrganization;

/**
 * The organization's active agents. Listeners get events of type 6 through the en route manager's
 * handler: 2 when an agent registered as active (the agent in extra1), 1 when the list changed (the
 * list in extra1).
 */
class ActiveAgentsManager implements GActiveAgentsManagerPrivate {
    /**
     * The parent must implement GEnRouteManagerPrivate, or this cast throws ClassCastException.
     */
    public ActiveAgentsManager(GEnRouteManager parent) {
        _enRouteManager = (GEnRouteManagerPrivate)parent;
        _commonSource = new CommonSource(StringLookup.str("ActiveAgentsManager"), _enRouteManager.getHandler());
        _agents = new GVector<GAgent>();
    }

    /**
     * The logged-in agent, working for the organization from here on, registers as one of its
     * active agents.
     */
    @Override
    public boolean start(GOrganization org) {
        _organization = org;
        _started = true;
        GAgent self = _enRouteManager.getSelfAgent();
        // Without a self agent the list stays empty and no events go out, yet start still reports
        // success.
        if (self != null) {
            // start does not check whether the agent is already listed, so a second start without
            // stop adds it again.
            _agents.addElement(self);
            eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_ACTIVE_AGENTS, EnRouteEvents.ACTIVE_AGENTS_AGENT_REGISTERED, self, null);
            // Listeners get the live _agents vector, not a copy, so they also see later changes,
            // including the clear in stop.
            eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_ACTIVE_AGENTS, EnRouteEvents.ACTIVE_AGENTS_AGENT_LIST_CHANGED, _agents, null);
        }
        return true;
    }

    /**
     * Clears the shared vector and nulls the source, so the listener methods below work only
     * between construction and stop.
     */
    @Override
    public void stop() {
        _started = false;
        _agents.removeAllElements();
        _organization = null;
        _enRouteManager = null;
        _commonSource = null;
    }

    @Override
    public boolean isStarted() {
        return _started;
    }

    @Override
    public boolean addListener(GListener listener) {
        return _commonSource.addListener(listener);
    }

    @Override
    public boolean removeListener(GListener listener) {
        return _commonSource.removeListener(listener);
    }

    @Override
    public GArray<GListener> getListeners() {
        return _commonSource.getListeners();
    }

    @Override
    public void eventsOccurred(GSource source, int type, int code, Object extra1, Object extra2) {
        _commonSource.eventsOccurred(source, type, code, extra1, extra2);
    }

    private GEnRouteManagerPrivate _enRouteManager;
    private GSource _commonSource;
    private GOrganization _organization;
    private GVector<GAgent> _agents;
    private boolean _started;
}
