/*
 * Sends three strings under fixed keys and wraps the reply body in an Agent.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;

/**
 * Creates an agent in the signed-in agent's organization; the listener gets the new agent.
 */
class AgentCreateCall extends ApiCall {
    public AgentCreateCall(String displayName, String username, String password, GApiCallListener listener) {
        _displayName = displayName;
        _username = username;
        _password = password;
        // _listener is not declared in this class, so it is the field inherited through ApiCall.
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.str("agent/create");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public GPrimitive post() {
        // The name, username and password keys carry the constructor's three strings exactly as
        // given; nothing here checks them.
        GPrimitive data = CoreFactory.createPrimitive(2);
        data.put(StringLookup.str("name"), _displayName);
        data.put(StringLookup.str("username"), _username);
        data.put(StringLookup.str("password"), _password);
        return data;
    }

    @Override
    public void process(GPrimitive body) {
        _listener.complete(new Agent(body), null);
    }

    private String _displayName;
    private String _username;
    private String _password;
}
