/*
 * Runs as an HttpJob. onPreProcess sets up the logout request with the token given at
 * construction, and onComplete passes the reason given at construction back to the request manager
 * unchanged.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.lib.HttpJob;

/**
 * Ends the session on the server. Whatever the server answers, the token is already gone on this
 * side, so the request manager hears of the logout once the job is done.
 */
class LogoutJob extends HttpJob {
    public LogoutJob(GRequestManager requestManager, String baseUrl, String token, int why) {
        _requestManager = requestManager;
        _baseUrl = baseUrl;
        _token = token;
        _why = why;
    }

    @Override
    public void onPreProcess() {
        // Scheme, base url, API version and path are joined in that order with nothing between
        // them, so the base url must come without a scheme of its own.
        String url = new StringBuilder(256).append(Config.HTTPS()).append(_baseUrl).append(Config.API_VERSION()).append("account/logout").toString();
        _httpConnection.setUrl(url);
        _httpConnection.setRequestMethod(2);
        setAuthorization(_token);
    }

    @Override
    public void onComplete() {
        // The base class finishes its own completion before the request manager is told.
        super.onComplete();
        _requestManager.logoutSucceeded(_why);
    }

    private GRequestManager _requestManager;
    private String _baseUrl;
    private String _token;
    private int _why;
}
