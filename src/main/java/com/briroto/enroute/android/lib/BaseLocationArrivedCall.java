/*
 * Reports to the server that a session has arrived at its base location, using a URL built from
 * the session id, and tells the listener of success without a result object.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GSession;

class BaseLocationArrivedCall extends ApiCall
{
    public BaseLocationArrivedCall(GSession session, GApiCallListener task)
    {
        _listener = task;
        _session = session;
    }

    @Override
    public String url()
    {
        // Example: a session whose id converts to "42" gives "session/42/base_location/arrived".
        return StringLookup.str("session/") + Helpers.toString(_session.getId()) + StringLookup.str("/base_location/arrived");
    }

    @Override
    public void process(GPrimitive body)
    {
        // Notify the listener without passing a result object
        if (_listener != null)
        {
            _listener.complete(null, null);
        }
    }

    @Override
    public int methodType()
    {
        // Overrides the base default of 1.
        return 2;
    }

    private GSession _session;
}
