/*
 * Replaces an agent's roles by sending the whole list, not a set of changes, to a path built from
 * the agent's id.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

/**
 * Sets an agent's roles; the listener gets the agent as the server now has it.
 */
class AgentUpdateRolesCall extends ApiCall {
    public AgentUpdateRolesCall(GAgent agent, GArray<String> roles, GApiCallListener listener) {
        _agent = agent;
        _roles = roles;
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.str("agent/") + Helpers.toString(_agent.getId()) + StringLookup.str("/roles");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public GPrimitive post() {
        // Each role is put into a list primitive in iteration order, and the list then goes under
        // the roles key. An empty array sends an empty list.
        GPrimitive data = CoreFactory.createPrimitive(2);
        GPrimitive list = CoreFactory.createPrimitive(1);
        // _roles must not be null, because the for-each loop dereferences it.
        for (String item : _roles) {
            list.put(item);
        }
        data.put(StringLookup.str("roles"), list);
        return data;
    }

    @Override
    public void process(GPrimitive body) {
        _listener.complete(new Agent(body), null);
    }

    private GAgent _agent;
    private GArray<String> _roles;
}
