/*
 * Requests an agent's sessions with their tasks and operations, filtered by completion state and
 * optionally by session ids. url builds the query from the stored fields. process turns each array
 * element of the response into a Session and hands the vector to the listener.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

class SessionListCall extends ApiCall {
    /**
     * Without ids the query carries no ids filter; isRetired picks between the completed and
     * not_completed states.
     */
    public SessionListCall(final GAgent agent, final boolean isRetired, final GApiCallListener listener) {
        _agent = agent;
        _completed = isRetired;
        _listener = listener;
    }

    public SessionListCall(final GArray<Long> ids, final GAgent agent, final boolean isRetired, final GApiCallListener listener) {
        // Set the session ids of interest
        _ids = ids;

        // Set up the rest of the call
        _agent = agent;
        _completed = isRetired;
        _listener = listener;
    }

    @Override
    public String url() {
        StringBuilder urlBuilder = new StringBuilder(256);

        urlBuilder.append("agent/");
        urlBuilder.append(Helpers.toString(_agent.getId()));
        urlBuilder.append("/sessions?type=source&tasks=true&operations=true");

        // The first id is preceded by '=' and each later one by ','; ids 3 and 7 give "&ids=3,7",
        // while an empty array leaves a bare "&ids".
        if(null != _ids) {
            urlBuilder.append("&ids");

            char ch = '=';
            int length = _ids.length();

            for(int i = 0; i < length; ++i) {
                urlBuilder.append(ch);
                urlBuilder.append(_ids.at(i).longValue());

                ch = ',';
            }
        }

        if(_completed) {
            urlBuilder.append("&state=completed");
        } else {
            urlBuilder.append("&state=not_completed");
        }

        return urlBuilder.toString();
    }

    @Override
    public void process(GPrimitive prim) {
        // Capacity is taken from the primitive's size, and the listener gets null as its second
        // argument.
        GVector<Object> sessions = new GVector<>(prim.size());

        for(GPrimitive p : prim.getArray()) {
            Session session = new Session(p);
            sessions.addElement(session);
        }

        _listener.complete(sessions, null);
    }

    private GAgent _agent;
    private boolean _completed;

    public GArray<Long> _ids;
}
