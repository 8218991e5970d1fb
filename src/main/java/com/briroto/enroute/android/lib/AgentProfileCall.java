/*
 * Uses the fixed self path rather than an id, keeps ApiCall's default method type, and wraps the
 * reply in an Agent.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * Loads the signed-in agent's own profile.
 */
class AgentProfileCall extends ApiCall {
    public AgentProfileCall(GApiCallListener listener) {
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.str("agent/self");
    }

    @Override
    public void process(GPrimitive body) {
        _listener.complete(new Agent(body), null);
    }
}
