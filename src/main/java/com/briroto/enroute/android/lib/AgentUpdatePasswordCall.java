/*
 * Posts a new password for an agent addressed by id to its password path.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

/**
 * Sets an agent's password. The reply carries nothing to read: the listener gets the agent in its
 * second argument.
 */
class AgentUpdatePasswordCall extends ApiCall {
    public AgentUpdatePasswordCall(GAgent agent, String password, GApiCallListener listener) {
        _agent = agent;
        _password = password;
        _listener = listener;
    }

    @Override
    public String url() {
        // For an id that Helpers.toString renders as 42, the path is agent/42/password.
        return StringLookup.str("agent/") + Helpers.toString(_agent.getId()) + StringLookup.str("/password");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public GPrimitive post() {
        GPrimitive data = CoreFactory.createPrimitive(2);
        // The single password key carries the string exactly as given; nothing here checks it.
        data.put(StringLookup.str("password"), _password);
        return data;
    }

    @Override
    public void process(GPrimitive body) {
        // The caller's agent comes back untouched, so its getBrirotoPassword still returns the
        // earlier value.
        _listener.complete(null, _agent);
    }

    private GAgent _agent;
    private String _password;
}
