/*
 * Base for API requests: holds a listener, splits the response envelope into result, body and
 * error, and routes it to process() or error(). parseResponse must run before processResult, and
 * reset() clears the parsed state so the object can be reused. Subclasses supply url() and may
 * override process, methodType and the post data; by default no body is posted and batching and
 * retry are allowed.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GEnRouteManager;

class ApiCall implements GApiCall
{
    /**
     * Same as the base listener but takes the manager in its constructor; the agent tasks set the
     * inherited field themselves instead.
     */
    public static class ApiListener extends ApiListenerBase
    {
        public ApiListener(GEnRouteManager parent)
        {
            _enRouteManager = parent;
        }
    }

    /**
     * Both callbacks do nothing, so subclasses override only the outcomes they handle.
     */
    public static class ApiListenerBase implements GApiCallListener
    {
        @Override
        public void complete(Object result, Object optionalParams)
        {

        }

        @Override
        public void failed(String error)
        {

        }

        protected GEnRouteManager _enRouteManager;
    }

    public interface GApiCallListener extends GCommon
    {
        void complete(Object result, Object optionalParams);
        void failed(String error);
    }

    @Override
    public String contentType()
    {
        return StringLookup.str("application/json");
    }

    @Override
    public void reset()
    {
        _result = null;
        _body = null;
        _error = null;
        _response = null;
    }

    @Override
    public String getResult()
    {
        return _result;
    }

    @Override
    public String getError()
    {
        return _error;
    }

    @Override
    public void parseResponse(GPrimitive response)
    {
        _response = response;
        _result = response.getString(StringLookup.str("result"));

        // If "result" is absent or empty, neither body nor error is read.
        if (!Helpers.isEmpty(_result))
        {
            // Example: a result of "ok" stores the "body" entry, a result of "failure" stores the
            // "error" text, and any other value stores neither.
            if (_result.equals("ok"))
            {
                // Yank the body out of the response
                _body = _response.get(StringLookup.str("body"));
            }
            else if (_result.equals("failure"))
            {
                _error = _response.getString(StringLookup.str("error"));
            }
        }
    }

    @Override
    public void processResult()
    {
        // Any response without a body, including an "ok" one whose body is missing, goes to
        // error() with _error, which is null unless the result was "failure".
        if (_body != null)
        {
            process(_body);
        }
        else
        {
            error(_error);
        }
    }

    //default process implementation - passes the result back to listener
    public void process(GPrimitive body)
    {
        if (_listener != null)
        {
            // The raw body is passed as the result, with no optional params.
            _listener.complete(body, null);
        }
    }

    //default error implementation - passes the error back to listener
    public void error(String errorString)
    {
        if (_listener != null)
        {
            _listener.failed(errorString);
        }
    }


    @Override
    public String url()
    {
        // No default endpoint; each concrete call overrides this.
        return null;
    }

    @Override
    public int methodType()
    {
        // Calls needing another method override this; the base-location calls return 2.
        return 1;
    }

    @Override
    public GPrimitive post()
    {
        return null;
    }

    @Override
    public byte[] postData()
    {
        return null;
    }

    @Override
    public int postDataLength()
    {
        return 0;
    }

    @Override
    public boolean canBatch()
    {
        return true;
    }

    @Override
    public boolean shouldRetry()
    {
        return true;
    }

    /**
     * Parsed state from the last parseResponse, cleared by reset().
     */
    private String _error;
    private String _result;
    private GPrimitive _response;
    private GPrimitive _body;

    /**
     * Set by subclass constructors; process and error skip notification when it is null.
     */
    protected GApiCallListener _listener;
}
