/*
 * Logs the user in with id and password and hands the access token to a GAccountListener. The
 * constructor reads all inputs, including the config's device id and optional viewer token, and
 * url writes them URL-encoded into the query string. After LoginResponse parses the reply, process
 * computes the token expiry, queues a config fetch when the server's label differs from the stored
 * one, notifies the listener and applies any logging levels the server sent.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class LoginRequest extends ApiRequest
{
    public LoginRequest(GBrirotoPrivate briroto, String id, String password, GAccountListener listener)
    {
        _briroto = briroto;
        config = (GConfigPrivate) briroto.getConfig();
        this.listener = listener;
        apiKey = briroto.getApiKey();
        loginId = id;
        this.password = password;
        // Viewer token and device id are snapshots taken here; later config changes do not affect
        // this request.
        viewerToken = config.getViewerToken();
        deviceId = config.getDeviceId();
        response = new LoginResponse();
        responseHandler = response;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("account/login?api_key=");
        url.append(Helpers.urlEncode(apiKey));

        url.append("&id=");
        url.append(Helpers.urlEncode(loginId));

        url.append("&password=");
        url.append(Helpers.urlEncode(password));

        url.append("&device=");
        url.append(Helpers.urlEncode(deviceId));

        // The viewer parameter is left out entirely when no token is stored.
        if (!Helpers.isEmpty(viewerToken)) {
            url.append("&viewer=");
            url.append(Helpers.urlEncode(viewerToken));
        }

        return true;
    }

    @Override
    public boolean process()
    {
        // Success needs both an ok result and a non-empty token; an ok reply without a token falls
        // through to the failure branch.
        if ((response.result.equals("ok")) && (!Helpers.isEmpty(response.accessToken))) {
            // Example: now = 1,000,000 ms and expires_in = 3600 s give expiresInMillis 3,600,000
            // and expires = 4,540,000.
            long now = _briroto.getTime();
            // report the token as expiring one minute early
            long expires = now + response.expiresInMillis - 60000L;
            
            // Request the config when the server reports a different config label
            if (!Helpers.safeEquals(config.getConfigLabel(), response.configLabel))
            {
                // The config fetch is queued before the listener hears of the login; an empty
                // label on one side and a non-empty label on the other also trigger it.
                _briroto.getServerPost().invokeEndpoint(new ConfigRequest(_briroto), false);
            }

            listener.loggedIn(response.accessToken, expires);

            // The levels stay null unless the reply held a logging object, so without one the
            // configured levels are left unchanged.
            if (null != response.fileLevel) {
                config.setFileLevel(response.fileLevel);
            }

            if (null != response.debugLevel) {
                config.setDebugLevel(response.debugLevel);
            }

            return true;
        }

        // access_denied and disabled each map to their own ServerError code and anything else to
        // the generic one; the listener's first argument is the same in all three cases.
        if (response.error.equals("access_denied")) {
            listener.failedToLogin(8, new ServerError(3, response.error, response.errorDetail));
        } else if (response.error.equals("disabled")) {
            listener.failedToLogin(8, new ServerError(9, response.error, response.errorDetail));
        } else {
            listener.failedToLogin(8, new ServerError(1, response.error, response.errorDetail));
        }

        return false;
    }

    @Override
    public void cancel()
    {
        // discard response handler during cancel
        response = new LoginResponse();
        responseHandler = response;
    }

    @Override
    public int methodType()
    {
        return 2;
    }
    
    @Override
    public boolean userAgent()
    {
        return true;
    }

    /**
     * primitive ignores the level, so each key is matched at whatever depth this handler receives
     * it.
     */
    private static class LoginResponse extends JsonResponseHandler
    {
        public LoginResponse()
        {
            accessToken = Helpers.emptyString();
            expiresInMillis = 0;
            configLabel = Helpers.emptyString();
        }

        @Override
        public boolean startPair(int level, String name)
        {
            currentKey = name;
            if ((2 == level) && (currentKey.equals("logging"))) {
                serializer = new JsonSerializer.PrimitiveHandler(handlerStack, level);
                handlerStack.pushHandler(serializer);
            }
            return true;
        }

        @Override
        public boolean primitive(int level, GJsonPrimitive value)
        {
            if (currentKey.equals("result")) {
                result = value.ownString(true);
            } else if (currentKey.equals("access_token")) {
                accessToken = value.ownString(true);
            } else if (currentKey.equals("expires_in")) {
                // expires_in arrives in seconds and is stored in milliseconds.
                expiresInMillis = value.getLong() * 1000;
            } else if (currentKey.equals("error")) {
                error = value.ownString(true);
            } else if (currentKey.equals("error_detail")) {
                errorDetail = value.ownString(true);
            } else if (currentKey.equals("time")) {
                _time = value.getLong();
            } else if (currentKey.equals("config")) {
                configLabel = value.ownString(true);
            }
            return true;
        }
        
        @Override
        public boolean endObject(int level)
        {
            // At level 2 a captured logging object, if it is an object, supplies the file and
            // debug levels; serializer is then reset so a later level-2 object end does not read
            // it again.
            if (1 == level) {
                handlerStack.popHandler();
            } else if (2 == level) {
                if (null != serializer) {
                    GPrimitive log = serializer.getPrimitive();
                    if (log.isObject()) {
                        fileLevel = log.getString(Helpers.staticString("file"));
                        debugLevel = log.getString(Helpers.staticString("debug"));
                    }
                    serializer = null;
                }
            }
            return true;
        }

        public String accessToken;
        public long expiresInMillis;
        public String configLabel;
        public String fileLevel;
        public String debugLevel;
        private JsonSerializer.PrimitiveHandler serializer;
    }

    private String loginId;
    private String password;
    private String apiKey;
    private String deviceId;
    private String viewerToken;
    private LoginResponse response;
    private GConfigPrivate config;
    private GBrirotoPrivate _briroto;
    private GAccountListener listener;
}
