/*
 * Replaces an agent's tags by sending the whole list, not a set of changes, to a path built from
 * the agent's id.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

/**
 * Sets an agent's tags; the listener gets the agent as the server now has it.
 */
class AgentUpdateTagsCall extends ApiCall {
    public AgentUpdateTagsCall(GAgent agent, GArray<String> tags, GApiCallListener listener) {
        _agent = agent;
        _tags = tags;
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.str("agent/") + Helpers.toString(_agent.getId()) + StringLookup.str("/tags");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public GPrimitive post() {
        // For the tags "north" and "night", the list holds those two strings in that order under
        // the tags key. An empty array sends an empty list.
        GPrimitive data = CoreFactory.createPrimitive(2);
        GPrimitive list = CoreFactory.createPrimitive(1);
        // _tags must not be null, because the for-each loop dereferences it.
        for (String item : _tags) {
            list.put(item);
        }
        data.put(StringLookup.str("tags"), list);
        return data;
    }

    @Override
    public void process(GPrimitive body) {
        _listener.complete(new Agent(body), null);
    }

    private GAgent _agent;
    private GArray<String> _tags;
}
