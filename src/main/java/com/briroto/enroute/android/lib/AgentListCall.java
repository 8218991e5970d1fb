/*
 * Addresses the organization by id in the path and reads the reply as an array.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GOrganization;

/**
 * Loads the organization's agents. The listener gets a vector with one agent per array element.
 */
class AgentListCall extends ApiCall {
    public AgentListCall(GOrganization org, GApiCallListener listener) {
        _org = org;
        _listener = listener;
    }

    @Override
    public String url() {
        // The organization must not be null, since its id forms the path, for example org/7/agents
        // when Helpers.toString renders the id as 7.
        return StringLookup.str("org/") + Helpers.toString(_org.getId()) + StringLookup.str("/agents");
    }

    @Override
    public void process(GPrimitive body) {
        // Sized to the body's element count; an empty array gives an empty vector, and agents keep
        // the reply's order.
        GVector<GAgent> agents = new GVector<GAgent>(body.size());
        for (GPrimitive agent : body.getArray()) {
            agents.addElement(new Agent(agent));
        }
        _listener.complete(agents, null);
    }

    private GOrganization _org;
}
