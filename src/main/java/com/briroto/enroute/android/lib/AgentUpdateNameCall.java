/*
 * Posts a new name for an agent addressed by id, then builds a fresh Agent from the reply.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

/**
 * Sets an agent's name; the listener gets the agent as the server now has it.
 */
class AgentUpdateNameCall extends ApiCall {
    public AgentUpdateNameCall(GAgent agent, String newName, GApiCallListener listener) {
        _agent = agent;
        _newName = newName;
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.str("agent/") + Helpers.toString(_agent.getId()) + StringLookup.str("/update");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public GPrimitive post() {
        // Only the name key is sent; no other field is part of this request.
        GPrimitive data = CoreFactory.createPrimitive(2);
        data.put(StringLookup.str("name"), _newName);
        return data;
    }

    @Override
    public void process(GPrimitive body) {
        // The listener gets a new object while the caller's agent stays unchanged, so keeping that
        // instance current needs something like merge.
        _listener.complete(new Agent(body), null);
    }

    private GAgent _agent;
    private String _newName;
}
