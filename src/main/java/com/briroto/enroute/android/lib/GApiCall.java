/*
 * Sets out what every server call supplies: the request parts it sends, whether it may be batched
 * or retried, a reset, and reply handling that yields a result or an error string.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * One call to the fleet server: what to send (url, method, body) and how its reply is taken.
 */
public interface GApiCall extends GCommon {
    String url();
    int methodType();
    String contentType();
    GPrimitive post();
    byte[] postData();
    int postDataLength();
    boolean canBatch();
    boolean shouldRetry();
    void reset();
    void parseResponse(GPrimitive response);
    void processResult();
    String getResult();
    String getError();
}
