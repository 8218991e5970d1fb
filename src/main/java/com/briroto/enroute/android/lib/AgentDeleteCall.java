/*
 * Asks the server to delete one agent, addressed by its id in the path, and sends no post body of
 * its own.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

/**
 * Deletes an agent; the listener gets the deleted agent.
 */
class AgentDeleteCall extends ApiCall {
    public AgentDeleteCall(GAgent agent, GApiCallListener listener) {
        _agent = agent;
        _listener = listener;
    }

    @Override
    public String url() {
        // For an agent whose id Helpers.toString renders as 42, the path is agent/42/delete.
        return StringLookup.str("agent/") + Helpers.toString(_agent.getId()) + StringLookup.str("/delete");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public void process(GPrimitive body) {
        // The reply body is never read, so the instance handed on is the caller's own and not one
        // rebuilt from the server.
        _listener.complete(_agent, null);
    }

    private GAgent _agent;
}
