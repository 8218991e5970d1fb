package com.briroto.enroute.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.HttpJob;

/**
 * Sends every queued call of a BatchQueue in one POST and reports the outcome back to the queue.
 */
class HttpBatchJob extends HttpJob {
    public HttpBatchJob(String baseUrl, String token, BatchQueue batchQueue) {
        // Save passed values
        _baseUrl = baseUrl;
        _accessToken = token;
        _batchQueue = batchQueue;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //  HttpJob Overrides
    ////////////////////////////////////////////////////////////////////////////////

    protected BatchQueue _batchQueue;

    @Override
    public void onPreProcess() {
        // If there are no calls to make or no access token, abort
        GVector<GApiCall> calls = _batchQueue.getEndpoints();
        // An empty queue or a missing token aborts before any request. onAbort then fails the
        // batch.
        if ((0 == calls.size()) || Helpers.isEmpty(_accessToken)) {
            abort();
            return;
        }

        // Set the URL first
        String url = new StringBuilder(256).append(Config.HTTPS()).append(_baseUrl).append(Config.API_VERSION()).append("batch").toString();
        // The URL is HTTPS + baseUrl + API_VERSION + "batch".
        _httpConnection.setUrl(url);

        // Set the content type header
        _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));

        // Build the batch request body
        String data = _batchQueue.getBodyBatch();

        // Set the request method
        _httpConnection.setRequestMethod(2);

        // Set the request data
        _httpConnection.setRequestData(data);

        // Set the authorization header
        setAuthorization(_accessToken);
    }

    @Override
    public void onProcessResponse() {
        // Quit now if there is an error
        if (!isSucceeded()) {
            return;
        }

        // Get the response data and quit now if it's invalid
        String resp = _httpConnection.getResponseDataString();
        if (null == resp) {
            return;
        }

        // Parse the response data
        Helpers.dumpPackets(resp);
        // A parse failure is only logged here. The queue decides how to treat it.
        _success = _batchQueue.parseBatch(resp);
        if (!_success) {
            Helpers.log(5, "[http:batch]: failed with parsing error");
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();

        if (isSucceeded()) {
            _batchQueue.handleBatchCompletion();
        } else {
            // Determine how to handle retries of calls
            handleRetry();
        }
    }

    @Override
    public void onRetry() {
        super.onRetry();
        handleRetry();
    }

    @Override
    public void onAbort() {
        super.onAbort();

        // Fail the batch through the batch queue
        _batchQueue.failBatch(true);
    }

    ////////////////////////////////////////////////////////////////////////////////
    //  Internal Methods
    ////////////////////////////////////////////////////////////////////////////////

    private void handleRetry() {
        // Determine how to handle retries of calls
        GVector<GApiCall> calls = _batchQueue.getEndpoints();
        int callCount = calls.size();
        for (int i = 0; i < callCount; i++) {
            GApiCall theCall = calls.elementAt(i);

            // If the call should not be re-attempted, make sure it's in a
            // reset state and remove it from the list of calls to process
            if (!theCall.shouldRetry()) {
                theCall.reset();
                // Removal shifts later calls left. Stepping i back rereads the slot: for [A,B,C]
                // with B dropped at i=1, C moves to index 1 and is checked next.
                calls.removeElementAt(i);

                i--;
                callCount--;
            }
        }

        // With no retryable calls left, aborting fails the batch.
        if (0 == calls.size()) {
            // Cancel the retry job since nothing can/should be retried
            abort();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //  Properties
    ////////////////////////////////////////////////////////////////////////////////

    private String _baseUrl;
    private String _accessToken;
}
