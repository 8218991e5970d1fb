/*
 * Event sink reporting whether initial data has arrived, whether the network is in error and push
 * availability as an int, and issuing HTTP requests described by a GPrimitive.
 */
package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * State of the connection to the server and of push delivery.
 */
public interface GNetworkManager extends GEventSink
{
    boolean isInitialDataReceived();
    boolean isNetworkError();
    int getPushAvailability();
    boolean issueHttpRequest(GPrimitive request);
}
