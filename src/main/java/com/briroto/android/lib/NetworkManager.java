/*
 * Queues HTTP requests that are described as map primitives, counts consecutive failed requests to
 * announce network failure and recovery, and forwards listener and context calls to a CommonSink.
 * issueHttpRequest wraps each request in an HttpRequestJob and puts it on the instance's job
 * queue. The job builds the connection in onPreProcess and judges the response against the
 * request's criterion bits in onProcessResponse. In onComplete it posts the result as an event
 * through this manager. start must set the instance before any request is accepted, and stop drops
 * all listeners and clears the instance.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

class NetworkManager implements GNetworkManagerPrivate 
{
    /**
     * Holds one request map and, after processing, a response map that carries the request, the
     * response code and, where set, a body and a failure reason.
     */
    private static class HttpRequestJob extends HttpJob
    {
        public HttpRequestJob(GBrirotoPrivate briroto, GPrimitive request)
        {
            _briroto = briroto;
            _request = request;
        }

        @Override
        public void onPreProcess()
        {
            // The url key is always present here because issueHttpRequest refuses requests without
            // it.
            _httpConnection.setUrl(_request.getString(Helpers.staticString("url")));

            GPrimitive method = _request.get(Helpers.staticString("method"));
            if (method != null) {
                _httpConnection.setRequestMethod((int) method.getLong());
            }

            GPrimitive headers = _request.get(Helpers.staticString("headers"));
            // Headers are applied only when they are a type 2 primitive, the same type
            // issueHttpRequest requires of the request itself; each value is read as a string.
            if (headers != null && 2 == headers.type()) {
                Enumeration<String> keys = headers.getKeys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    String value = headers.getString(key);
                    _httpConnection.setRequestHeader(key, value);
                }
            }

            GPrimitive body = _request.get(Helpers.staticString("body"));
            if (body != null) {
                String data = null;
                // A body of type 1 or 2 is serialized to JSON text and a type 32 body is sent as
                // its string value. Any other type leaves data null, and an empty result is also
                // skipped, so no request data is set.
                switch (body.type()) {
                case 1:
                case 2:
                    data = JsonSerializer.toString(body);
                    break;
                case 32:
                    data = body.getString();
                    break;
                }

                if (!Helpers.isEmpty(data)) {
                    _httpConnection.setRequestData(data);
                }
            }

            if (Debug.getLevel() <= 2) {
                Debug.dumpPackets(JsonSerializer.toString(_request));
            }
        }

        @Override
        public boolean checkResponse(int code, int failureCount)
        {
            // Every response is accepted here; onProcessResponse decides on success.
            return true;
        }

        @Override
        public void onProcessResponse()
        {
            _success = true;
            // _success starts true, so a criterion with neither code bit set accepts any response
            // code.
            _response = new Primitive(2);
            _response.put(Helpers.staticString("request"), _request);
            _response.put(Helpers.staticString("code"), _responseCode);

            // Criteria for the response code
            int criterion = (int) _request.getLong(Helpers.staticString("criterion"));
            // Bit 0x1 only requires a positive code, and bit 0x2, consulted only when 0x1 is
            // clear, requires a 2xx code. Example: criterion 0x22 with code 204 passes here and
            // then requires a JSON body.
            if ((criterion & 0x00000001) != 0) {
                _success = (_responseCode > 0);
            } else if ((criterion & 0x00000002) != 0) {
                _success = (_responseCode >= 200 && _responseCode < 300);
            }

            if (_success) {
                // Criteria for the response body
                if ((criterion & 0x00000020) != 0) {
                    _success = false;

                    String response = _httpConnection.getResponseDataString();
                    if (response != null) {
                        GPrimitive body = JsonSerializer.toPrimitive(response);
                        if (body != null) {
                            _success = true;
                            _response.put(Helpers.staticString("body"), body);
                        }
                    }
                } else if ((criterion & 0x00000010) != 0) {
                    _success = false;

                    String response = _httpConnection.getResponseDataString();
                    if (response != null) {
                        _success = true;
                        _response.put(Helpers.staticString("body"), response);
                    }
                }

                if (!_success) {
                    _response.put(Helpers.staticString("reason"), Helpers.staticString("invalid_body"));
                }
            } else {
                _response.put(Helpers.staticString("reason"), Helpers.staticString("invalid_code"));
            }

            if (_success && Debug.getLevel() <= 2) {
                Debug.dumpPackets(JsonSerializer.toString(_response));
            }
        }

        @Override
        public void onComplete()
        {
            super.onComplete();

            // A job that completes after the instance has stopped posts no event.
            if (!_briroto.isStarted()) {
                return;
            }

            if (!_success) {
                // A failure is reported only once the allowed retries are used up (-1 allows unlimited).
                int retries = (int)_request.getLong(Helpers.staticString("retries"));
                // Example: with retries 2, failure counts of 1 or 2 return silently; at 3 the job
                // is aborted and the failure is posted with success false. A value of -1 never
                // posts a failure.
                if (-1 == retries || retries >= _failures) {
                    return;
                }
                abort();
            }

            _response.put(Helpers.staticString("success"), _success);
            // The result is sent as event 5 with what 256, with the response map as the extra.
            _briroto.getNetworkManager().eventsOccurred(_briroto, 5, 256, _response);
        }

        private GBrirotoPrivate     _briroto;
        private GPrimitive          _request;
        private GPrimitive          _response;
    }

    @Override
    public boolean isInitialDataReceived()
    {
        return _initialDataReceived;
    }

    @Override
    public boolean isNetworkError()
    {
        // True from the fourth consecutive failure onward, since the count must exceed 3.
        return (NETWORK_ERROR_THRESHOLD < _failureCount);
    }

    @Override
    public int getPushAvailability()
    {
        return _pushAvailability;
    }

    @Override
    public boolean issueHttpRequest(GPrimitive request)
    {
        // Returns false without queuing anything, including after stop() has cleared _briroto.
        if (_briroto == null ||
            request == null ||
            request.type() != 2 ||
            !request.hasKey(Helpers.staticString("url"))) {
            return false;
        }

        // The job keeps its own reference to the instance; onComplete checks isStarted, so a job
        // still queued after stop posts nothing.
        _briroto.getJobQueue().addJob(new HttpRequestJob(_briroto, request));
        return true;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // Runs after _briroto is set, so an availability-change event carries the instance as its
        // source.
        updatePushAvailability();
    }

    @Override
    public void stop()
    {
        _sink.removeAllListeners();
        _briroto = null;
    }

    @Override
    public void updatePushAvailability()
    {
        int availability = Platform.getPushAvailability();
        // The event fires only on a change; because the field starts at 1, the first call is
        // silent if the platform also reports 1.
        if (_pushAvailability != availability) {
            _pushAvailability = availability;
            eventsOccurred(_briroto, 5, 1024, null);
        }
    }

    @Override
    public void requestCompleted(boolean success)
    {
        if (_briroto == null) {
            return;
        }

        if (!success) {
            ++_failureCount;
            // The failure event fires once, exactly when the count goes from 3 to 4. Example:
            // failures 1 to 3 are silent, the fourth posts what 1 and logs failing, and the fifth
            // posts nothing.
            if ((NETWORK_ERROR_THRESHOLD + 1) == _failureCount) {
                eventsOccurred(_briroto, 5, 1, null);
                _briroto.getDiagnosticsManager().logEvent(Helpers.staticString("network"), Helpers.staticString("state"), Helpers.staticString("failing"));
            }
        } else {
            _initialDataReceived = true;
            // Recovery is computed before the reset, so any success clears the count but posts
            // what 2 only if failure had been announced.
            boolean recovered = (NETWORK_ERROR_THRESHOLD < _failureCount);
            _failureCount = 0;
            if (recovered) {
                eventsOccurred(_briroto, 5, 2, null);
                _briroto.getDiagnosticsManager().logEvent(Helpers.staticString("network"), Helpers.staticString("state"), Helpers.staticString("recovered"));
            }
        }
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto source, int events, int what, Object extra)
    {
        // The sink receives a wrapped reference to this manager alongside the caller's source.
        _sink.eventsOccurred(Helpers.wrapThis(this), source, events, what, extra);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    private static final int                NETWORK_ERROR_THRESHOLD = 3;

    private GBrirotoPrivate _briroto;
    private boolean         _initialDataReceived = false;
    private int             _failureCount = 0;
    /**
     * Compared against the platform value in updatePushAvailability to detect changes.
     */
    private int             _pushAvailability = 1;
    private CommonSink      _sink = new CommonSink(Helpers.staticString("NetworkManager"));
}
