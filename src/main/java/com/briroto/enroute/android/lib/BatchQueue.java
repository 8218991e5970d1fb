package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.CoreTools;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Holds one batch of API calls. It builds the combined request body, reads the batch reply, and
 * afterwards keeps only the calls that need another try.
 */
class BatchQueue implements GCommon
{
    public BatchQueue(GBatchListener listener, GVector<GApiCall> endpoints) {
        // Defaults
        _batchListener = listener;

        // Save off this batch's endpoints.
        _endpoints = endpoints;
    }

    public GVector<GApiCall> getEndpoints() {
        return _endpoints;
    }

    public void setEndpoints(GVector<GApiCall> endpoints) {
        _endpoints = endpoints;
    }

    /**
     * Adds one entry per endpoint, in _endpoints order. Each entry has "method", a "url" with
     * "api/v1/" in front (so "users/self" becomes "api/v1/users/self"), and a "body" only when
     * post() is non-null.
     */
    public String getBodyBatch() {
        GPrimitive batch = CoreFactory.createPrimitive(1);
        for (int i=0, length=_endpoints.size(); i<length; i++) {
            GApiCall api_call = _endpoints.elementAt(i);

            GPrimitive api_primitive = CoreFactory.createPrimitive(2);
            int method_type = api_call.methodType();
            api_primitive.put(CoreFactory.createString("method"),
                              CoreTools.httpMethodEnumToString(method_type));
            StringBuilder url = new StringBuilder(256);
            url.append("api/v1/").append(api_call.url());
            api_primitive.put(CoreFactory.createString("url"), url.toString());

            GPrimitive body = api_call.post();
            if (null != body) {
                api_primitive.put(CoreFactory.createString("body"), body);
            }
            batch.put(api_primitive);
        }

        String body_str = CoreTools.primitiveToString(batch);
        return body_str;
    }

    // Process response from batch API request.
    public boolean parseBatch(String responseData) {
        // Returns false only when the reply is missing, unreadable or has no "result". A top-level
        // "failure" still returns true, and its error is kept for handleBatchCompletion.
        if (null == responseData) {
            return false;
        }

        GPrimitive data = CoreTools.stringToPrimitive(responseData);
        if (null == data) {
            return false;
        }

        _result = data.getString(StringLookup.str("result"));
        if (null == _result) {
            return false;
        }

        // See if this batch failed at the top level in which case we have no 'body' array to iterate over.
        if (_result.equals(StringLookup.str("failure"))) {
            _error = data.getString(StringLookup.str("error"));
            return true;
        }

        // If the batch succeeded, process its body and let the result of each individual
        // response determine how it should be handled.
        if (_result.equals(StringLookup.str("ok"))) {
            // Copy over this batch's results to be processed later so
            // we can store each API call's state and remove the successful ones.
            GPrimitive body = data.get(StringLookup.str("body"));
            if (null != body) {
                // Entry i of this array answers endpoint i, in the order getBodyBatch wrote them.
                _batchResults = body.getArray();
            }
        }

        return true;
    }

    public void handleBatchCompletion() {
        // Save off any api calls that need to be retried and we'll
        // include them with the next batch.
        GVector<GApiCall> retry_calls = new GVector<GApiCall>();

        // Any result other than "ok", including null or empty, takes the failure branch below.
        if (!Helpers.isEmpty(_result) && _result.equals("ok")) {
            for (int i=0, length=_endpoints.size(); i<length; i++) {
                GApiCall api_call = _endpoints.elementAt(i);

                boolean call_ok = false;
                String url = api_call.url();
                // Results are paired by position, so the reply needs at least as many entries as
                // there are endpoints.
                GPrimitive batch_result = _batchResults.at(i);
                long api_status = batch_result.getLong(StringLookup.str("code"));

                GPrimitive call_data = batch_result.get(StringLookup.str("body"));
                // getResult is read after parseResponse, so it reflects this batch's reply for the
                // call.
                api_call.parseResponse(call_data);
                String api_status_str = api_call.getResult();

                // A call with no result is neither processed nor added to retry_calls, so it
                // leaves the queue.
                if (null == api_status_str) {
                    // No result to process for this call.
                    continue;
                }
                else {
                    if (api_status_str.equals("ok")) {
                        call_ok = true;
                    }
                    else if (api_status_str.equals("retry")) {
                        // Save this api call and we'll retry it next time around.
                        retry_calls.addElement(api_call);
                        Helpers.log(3, url + " needs to be retried");
                        continue;
                    }
                    else if (api_status_str.equals("failure") && api_status > 501) {
                        // Retry server errors above 501.
                        // Save this api call and we'll retry it next time around.
                        retry_calls.addElement(api_call);
                        Helpers.log(3, url + " failed with status code " + Helpers.toString(api_status) + " and needs to be retried.");
                        continue;
                    }
                    else if (api_status_str.equals("rate_limited")) {
                        // Just skip this api call.
                        Helpers.log(3, url + " was rate limited");
                        continue;
                    }
                }

                // Reached for "ok" and for any result not handled above; those are logged at level
                // 4 with the call's error.
                api_call.processResult();

                if (call_ok) {
                    Helpers.log(3, url + " succeeded");
                }
                else {
                    Helpers.log(4, url + " failed with error: " + api_call.getError());
                }
            }

            // Save the failed ones for retry.
            _endpoints = retry_calls;
            // The listener is told only after _endpoints is replaced, so getEndpoints now returns
            // just the calls to retry. An empty vector means none are left.
            _batchListener.batchCompleted(Helpers.wrapThis(this));
        }
        else {
            Helpers.log(4, "BatchQueue: batch failed with error: " + Helpers.safeStr(_error));
            // Without error text the listener is not told anything.
            if (Helpers.isEmpty(_error)) {
                return;
            }

            _batchListener.batchFailed(Helpers.wrapThis(this));

            // "invalid_token" reports a session failure in addition to the batchFailed already
            // sent.
            if (_error.equals("invalid_token")) {
                _batchListener.sessionFailed(_accessToken);
                return;
            }
        }
    }

    /**
     * Reports failure to the listener without looking at any reply.
     */
    public void failBatch(boolean restart) {
        _batchListener.batchFailed(Helpers.wrapThis(this));
    }

    //--------------------------------------------------------------------------

    private GBatchListener _batchListener;

    private GVector<GApiCall> _endpoints;
    private String _accessToken;

    private GArray<GPrimitive> _batchResults;
    private String _result;
    private String _error;
}
