package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.CoreTools;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.HttpJob;

/**
 * Login request handling
 */
class LoginJob extends HttpJob {
    ////////////////////////////////////////////////////////////////////////////////
    //  Construction
    ////////////////////////////////////////////////////////////////////////////////

    public LoginJob(GRequestManager requestManager, String baseUrl, String username, String password) {
        // Save passed values
        _requestManager = requestManager;
        _baseUrl = baseUrl;
        _username = username;
        _password = password;
        // Both start null. onComplete treats a null token as a failed login.
        _token = null;
        _error = null;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //  HttpJob Overrides
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPreProcess() {
        // Build the URL for this request
        String url = new StringBuilder(256).append(Config.HTTPS()).append(_baseUrl).append(Config.API_VERSION()).append("account/login?unique=true&client_id=").append(Config.CLIENT_ID()).toString();
        // The URL is HTTPS + baseUrl + API_VERSION + "account/login?unique=true&client_id=" +
        // CLIENT_ID.
        _httpConnection.setUrl(url);

        // We always need to set content-type for POST requests
        _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));

        // Put in the login type, username and password
        GPrimitive body = CoreFactory.createPrimitive(2);
        // The body is, for example, {"type":"tracking","username":u,"password":p}.
        body.put(H.str("type"), H.str("tracking"));
        body.put(H.str("username"), _username);
        body.put(H.str("password"), _password);

        // Set the request method to POST and set the data
        _httpConnection.setRequestMethod(2);
        _httpConnection.setRequestData(CoreTools.primitiveToString(body));
    }

    @Override
    public void onProcessResponse() {
        // Quit now if there was an error
        if (!isSucceeded()) {
            return;
        }

        // Get the response data
        String jsonData = _httpConnection.getResponseDataString();
        if (null == jsonData) {
            return;
        }

        // Dump our response for debugging
        Helpers.dumpPackets(jsonData);

        // Read the JSON result and error details.
        GPrimitive json = CoreTools.stringToPrimitive(jsonData);
        if (null == json) {
            return;
        }

        // Quit if result is null
        String result = json.getString(H.str("result"));
        if (null == result) {
            return;
        }

        // Check for an error if result is fail
        if (result.equals(H.str("failure"))) {
            // The error is recorded and the token stays null, so loginFailed receives this value.
            _error = json.getString(H.str("error"));
            return;
        }

        // Quit if body is null
        GPrimitive body = json.get(H.str("body"));
        if (null == body) {
            return;
        }

        // Store the user's access token, which is valid for a set number of seconds
        _token = body.getString(H.str("access_token"));
        long expiresInSeconds = body.getLong(H.str("expires_in"));
        // expires_in is in seconds and becomes an absolute millisecond time. For example, 3600
        // gives now + 3600000.
        _expireTime = Concurrent.getTime() + expiresInSeconds * 1000L;
    }

    @Override
    public void onComplete() {
        // Any early return in onProcessResponse leaves the token null. The error is null unless
        // the server replied with failure.
        if (null == _token) {
            _requestManager.loginFailed(_error);
        } else {
            _requestManager.loginSucceeded(_token, _expireTime);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //  Properties
    ////////////////////////////////////////////////////////////////////////////////

    private GRequestManager _requestManager;
    private String _baseUrl;
    private String _username;
    private String _password;
    private String _token;
    private String _error;
    private long _expireTime;
}
