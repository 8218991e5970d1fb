/*
 * Contract each server call implements. url, post, methodType and userAgent describe the request,
 * getHandler parses the reply, and process acts on the parsed result. shouldRetry and shouldAdd
 * let the caller retry a failed call or relate it to one already waiting, and cancel abandons it.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.JsonHandlerBasic;

/**
 * One call to the SDK's server: how to build it, how to parse its reply and what to do with the
 * result.
 */
interface GApiEndpoint
{
    /**
     * Appends the path and query below the API root; true when a query ('?') was written.
     */
    boolean url(StringBuilder output);

    /**
     * The request body (JSON), or null for none.
     */
    String post();

    /**
     * 1 GET, 2 POST, 3 PUT, 4 DELETE; 0 lets the body decide (POST with one, else GET).
     */
    int methodType();

    /**
     * True to send the X-BrirotoAgent header.
     */
    boolean userAgent();

    /**
     * The handler that parses the reply, set up to push and pop on the given stack.
     */
    JsonHandlerBasic getHandler(GJsonHandlerStack stack);

    /**
     * Acts on the parsed reply; true when the server reported success.
     */
    boolean process();

    /**
     * The call will not be made or completed; drops any parsed reply.
     */
    void cancel();

    /**
     * Asked after a failed attempt (isRetry false) and again before the retry (isRetry true).
     */
    boolean shouldRetry(boolean isRetry, int failures);

    /**
     * How this call relates to another one waiting to be sent; 0 when unrelated.
     */
    int shouldAdd(GApiEndpoint pending);

    /**
     * Short error of a failed call; getErrorDetail gives the longer description of the same
     * failure.
     */
    String getError();

    String getErrorDetail();
}
