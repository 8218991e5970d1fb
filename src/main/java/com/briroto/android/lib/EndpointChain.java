/*
 * Runs a list of API calls in order and tells an EndpointListener the chain's result. The caller
 * issues the call from getCurrent and, when its reply is in, calls advance. advance processes and
 * drops that call and says whether another is left, while cancel empties the list instead. The
 * vector passed in is itself the queue, so calls leave it as the chain advances.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Calls to run one after another, each once the reply to the one before it has arrived. The
 * listener hears once how the chain ended: all succeeded, one failed, or the chain was cancelled.
 */
class EndpointChain
{
    public EndpointChain(GBrirotoPrivate briroto, EndpointListener listener, GVector<GApiEndpoint> endpoints)
    {
        _listener = listener;
        _endpoints = endpoints;
        _enabled = true;
    }

    /**
     * The calls still to run; the first one is the current call.
     */
    public GVector<GApiEndpoint> getEndpoints()
    {
        return _endpoints;
    }

    public GApiEndpoint getCurrent()
    {
        return _endpoints.isEmpty() ? null : _endpoints.elementAt(0);
    }

    /**
     * Processes the reply of the current call, sent to url, and drops the call. True when another
     * call is left to run. A call whose reply reported a failure holds up none of the others; the
     * listener then hears that the chain failed once the last call is done.
     */
    public boolean advance(String url)
    {
        if (!_enabled || _endpoints.isEmpty())
        {
            // A disabled or empty chain neither processes nor notifies, so the listener hears
            // nothing.
            return false;
        }

        GApiEndpoint current = _endpoints.elementAt(0);
        // The call is removed before processing, so the list already shows the next call whatever
        // process returns.
        _endpoints.removeElementAt(0);
        if (current.process())
        {
            Debug.log(3, url + " succeeded");
        }
        else
        {
            Debug.log(4, url + " failed with error: " + current.getError() + " details: " + current.getErrorDetail());
            // The flag is never reset, so one failure makes the whole chain fail.
            _failed = true;
        }

        if (!_endpoints.isEmpty())
        {
            return true;
        }

        // Example: with three calls where the second fails, advance returns true, true, then
        // false, and only the last call tells the listener that the chain failed.
        if (_failed)
        {
            _listener.endpointFailed(Helpers.wrapThis(this));
        }
        else
        {
            _listener.endpointSucceeded(Helpers.wrapThis(this));
        }
        return false;
    }

    /**
     * Cancels every call left; with notify set the listener hears that the chain was aborted.
     */
    public void cancel(boolean notify)
    {
        // Each call left is cancelled in order and dropped, so getCurrent returns null afterwards.
        cancelEndpoints();
        if (notify)
        {
            _listener.endpointAborted(Helpers.staticString("cancelled"));
        }
    }

    /**
     * A disabled chain runs no further call.
     */
    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    private void cancelEndpoints()
    {
        while (!_endpoints.isEmpty())
        {
            GApiEndpoint endpoint = _endpoints.elementAt(0);
            _endpoints.removeElementAt(0);
            endpoint.cancel();
        }
    }

    private EndpointListener _listener;
    private GVector<GApiEndpoint> _endpoints;
    private boolean _enabled;
    private boolean _failed;
}
