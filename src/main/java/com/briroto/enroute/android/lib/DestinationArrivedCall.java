/*
 * Sends one request per task, addressed by the task id in the path, with no post override of its
 * own.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GTask;

/**
 * Tells the server that the agent has arrived at the task's destination; the listener gets the task.
 */
class DestinationArrivedCall extends ApiCall {
    public DestinationArrivedCall(GTask task, GApiCallListener listener) {
        _task = task;
        _listener = listener;
    }

    @Override
    public String url() {
        // A task whose id Helpers.toString renders as 9 gives task/9/destination/arrived.
        return StringLookup.str("task/") + Helpers.toString(_task.getId()) + StringLookup.str("/destination/arrived");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public void process(GPrimitive body) {
        // The reply body is never read; the object handed on is the same instance the constructor
        // took.
        _listener.complete(_task, null);
    }

    private GTask _task;
}
