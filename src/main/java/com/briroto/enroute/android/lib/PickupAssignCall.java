/*
 * Names the pickup's assign endpoint from its id and posts the agent id as the only body field. On
 * success it builds a new Pickup from the reply for the listener.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.enroute.android.api.GPickup;

/**
 * Assigns a pickup to an agent, or releases it with agent id -1; the listener gets the pickup as the server now has it.
 */
class PickupAssignCall extends ApiCall {
    public PickupAssignCall(GPickup pickup, long agentId, GApiCallListener listener) {
        _pickup = pickup;
        _agentId = agentId;
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.str("pickup/") + _pickup.getId() + StringLookup.str("/assign");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public GPrimitive post() {
        GPrimitive data = CoreFactory.createPrimitive(2);
        data.put(StringLookup.str("agent_id"), _agentId);
        return data;
    }

    @Override
    public void process(GPrimitive body) {
        // The listener gets a new object rather than _pickup, so the caller's pickup is left as it
        // was.
        _listener.complete(new Pickup(body), null);
    }

    private GPickup _pickup;
    private long _agentId;
}
