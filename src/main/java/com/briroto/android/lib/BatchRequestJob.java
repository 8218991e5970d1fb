/*
 * Sends the endpoints of an EndpointChain as a series of HTTP calls, using one job instance that
 * queues itself again after each success. onPreProcess builds the request from the chain's current
 * endpoint. onProcessResponse parses the reply with the head endpoint's JSON handler. onComplete
 * reports the outcome to the network manager and then either handles the failure or advances the
 * chain. Failures from onComplete or onRetry go through handleFailure, which drops the head
 * endpoint once it should not be retried and aborts when the chain is empty. The server settings
 * are read once, in the constructor, and are shared by every request this job sends.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonParser;
import com.briroto.android.lib.json.JsonParser;

class BatchRequestJob extends HttpJob {
    /**
     * Constructs a BatchRequestJob.
     *
     * @param chain the chain of commands to run.
     */
    public BatchRequestJob(GBrirotoPrivate briroto, EndpointChain chain) {
        _readResponseForFailedCall = true;
        _briroto = briroto;
        endpoints = chain;
        // Kept as the private interface so that requestCompleted can be called on it after each
        // call.
        _networkManager = (GNetworkManagerPrivate) _briroto.getNetworkManager();
        // The SSL flag, user agent, base URL and access token are read only here, so every
        // endpoint in the chain is sent with the values that were current when the job was built.
        GServerPost sp = _briroto.getServerPost();
        _sslEnabled = sp.isSslEnabled();
        _userAgent = sp.getUserAgent();
        baseUrl = sp.getBaseUrl();
        _accessToken = sp.getAccessToken();
    }

    /**
     * Builds the URL, headers and request body for the current endpoint.
     */
    @Override
    public void onPreProcess() {
        // An empty chain aborts before any URL is set; onAbort then cancels the chain if briroto
        // is still started.
        if (endpoints.getEndpoints().size() == 0) {
            abort();
            return;
        }

        GApiEndpoint current = endpoints.getCurrent();
        _url = ApiRequest.buildUrl(_sslEnabled, baseUrl, current);
        _httpConnection.setUrl(_url);

        if (current.userAgent()) {
            _httpConnection.setRequestHeader(Helpers.staticString("X-BrirotoAgent"), _userAgent);
        }

        String postString = current.post();
        int method = pickMethod(current.methodType(), postString);

        // The JSON content type is sent only when there is a non-empty body.
        if (!Helpers.isEmpty(postString)) {
            _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));
        }

        _httpConnection.setRequestMethod(method);
        setAuthorization(_accessToken);
        _httpConnection.setRequestData(postString);
        Debug.dumpPackets(postString);
    }

    /**
     * Parses the response from the server.
     */
    @Override
    public void onProcessResponse() {
        if (!isSucceeded()) {
            return;
        }

        String responseString = _httpConnection.getResponseDataString();
        Debug.dumpPackets(responseString);
        GApiEndpoint current = endpoints.getEndpoints().elementAt(0);
        GJsonParser parser = new JsonParser();
        parser.pushHandler(current.getHandler(parser));
        _success = parser.parse(responseString);
        parser.clearStack();

        if (!_success) {
            Debug.log(5, "http:batch: failed with parsing error");
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();

        // Once briroto has stopped, the result is not reported and nothing is queued again.
        if (!_briroto.isStarted()) {
            return;
        }

        boolean succeeded = isSucceeded();
        // Every outcome is reported to the network manager before failure handling or advancing.
        _networkManager.requestCompleted(succeeded);

        if (!succeeded) {
            handleFailure(false);
            return;
        }

        // advance is given the URL just sent. When it returns true, this same job is queued again,
        // so its next onPreProcess builds the request for the next endpoint.
        if (endpoints.advance(_url)) {
            _briroto.getJobQueue().addJob(Helpers.wrapThis(this), true);
        }
    }

    @Override
    public void onRetry() {
        super.onRetry();

        handleFailure(true);
    }

    @Override
    public void onAbort() {
        super.onAbort();

        if (!_briroto.isStarted()) {
            return;
        }

        endpoints.cancel(true);
    }

    /**
     * Handles a failure.
     *
     * @param isSuspended  true when called from onRetry.
     */
    private void handleFailure(boolean isSuspended) {
        GApiEndpoint current = endpoints.getEndpoints().elementAt(0);
        boolean retry = current.shouldRetry(isSuspended, _failures);
        // Example: in a chain of two endpoints, a head that should not be retried is cancelled and
        // removed, leaving one endpoint, and the job goes on. If that head was the only endpoint,
        // the chain becomes empty and the job aborts.
        if (!retry) {
            current.cancel();
            endpoints.getEndpoints().removeElementAt(0);
        }

        if (endpoints.getEndpoints().size() == 0) {
            abort();
        }
    }

    private GNetworkManagerPrivate _networkManager;
    private boolean _sslEnabled;
    private String _userAgent;
    private String _accessToken;

    protected String baseUrl;
    protected EndpointChain endpoints;
    private String _url;
    private GBrirotoPrivate _briroto;
}
