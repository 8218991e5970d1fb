package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreTools;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.HttpJob;

/**
 * One API call per request. An invalid_token error is reported to the optional listener.
 */
class HttpSerialJob extends HttpJob {
    ////////////////////////////////////////////////////////////////////////////////
    //  Internal types
    ////////////////////////////////////////////////////////////////////////////////

    public interface GSerialJobListener extends GCommon {
        /**
         * Receives the token this job used, so a caller can tell which token was rejected.
         */
        void invalidToken(HttpSerialJob job, String token);
    }

    public HttpSerialJob(String baseUrl, String token, GSerialJobListener listener, GApiCall call) {
        // Save passed values
        _baseUrl = baseUrl;
        _token = token;
        _jobListener = listener;
        _call = call;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //  Public Methods
    ////////////////////////////////////////////////////////////////////////////////

    public GApiCall getCall() {
        return _call;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //  HttpJob Overrides
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPreProcess() {
        // Set the URL first
        String url = new StringBuilder(256).append(Config.HTTPS()).append(_baseUrl).append(Config.API_VERSION()).append(_call.url()).toString();
        _httpConnection.setUrl(url);
        _httpConnection.setRequestMethod(_call.methodType());
        _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), _call.contentType());

        // Set request data
        int len = _call.postDataLength();
        GPrimitive data = _call.post();

        // A posted primitive takes precedence over raw postData. With neither, no body is sent.
        if (null != data) {
            _httpConnection.setRequestData(CoreTools.primitiveToString(data));
        } else if (len > 0) {
            _httpConnection.setRequestData(_call.postData(), len);
        }

        // Set the authorization header since the client is logged in
        setAuthorization(_token);
    }

    @Override
    public void onProcessResponse() {
        // Quit now if there's an error
        if (!isSucceeded()) {
            return;
        }

        // Validate some of the response data
        String jsonData = _httpConnection.getResponseDataString();
        if (null == jsonData) {
            return;
        }

        // Dump our response for debugging
        Helpers.dumpPackets(jsonData);

        // Read the JSON result and error details
        GPrimitive json = CoreTools.stringToPrimitive(jsonData);
        if (null == json) {
            return;
        }

        // Quit now if we don't have a result at all
        String result = json.getString(H.str("result"));
        // A missing result field leaves _error null and skips parsing.
        if (null == result) {
            return;
        }

        // Check for an error if result is fail
        if (result.equals(H.str("failure"))) {
            // The error is recorded and parseResponse is skipped.
            _error = json.getString(H.str("error"));
            return;
        }

        // Quit now if the body is empty
        GPrimitive body = json.get(H.str("body"));
        if (null == body) {
            return;
        }

        // The whole response is passed, not just body. body is only checked for presence.
        _call.parseResponse(json);
    }

    @Override
    public void onComplete() {
        super.onComplete();

        // This runs on every completion, including failures and skipped parses.
        _call.processResult();

        // The error must match invalid_token exactly.
        if ((null != _error) && _error.equals("invalid_token") && (null != _jobListener)) {
            _jobListener.invalidToken(Helpers.wrapThis(this), _token);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //  Properties
    ////////////////////////////////////////////////////////////////////////////////

    private String _baseUrl;
    private String _token;
    private GSerialJobListener _jobListener;
    private GApiCall _call;
    private String _error;
    private GPrimitive _body;
}
