/*
 * Names the task's start endpoint from its id and posts the duration as the only body field.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Starts a task for the given duration; the listener gets the operation that the server opened for it.
 */
class TaskStartCall extends ApiCall {
    public TaskStartCall(GTaskPrivate task, int duration, GApiCallListener listener) {
        _task = task;
        _duration = duration;
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.str("task/") + Helpers.toString(_task.getId()) + StringLookup.str("/start");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public GPrimitive post() {
        GPrimitive data = CoreFactory.createPrimitive(2);
        // The int is widened to long, with no range check, so a zero or negative duration is sent
        // as it is.
        data.put(StringLookup.str("duration"), (long)_duration);
        return data;
    }

    @Override
    public void process(GPrimitive body) {
        // The listener gets a new Operation built from the reply; the task supplies only its id.
        _listener.complete(new Operation(body), null);
    }

    private GTaskPrivate _task;
    private int _duration;
}
