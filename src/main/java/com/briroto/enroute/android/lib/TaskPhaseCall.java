/*
 * Names the task's phase endpoint from its id and posts the phase together with the note flag. On
 * success the reply body is ignored and the listener gets back the same task object, so the task's
 * local phase is not updated by this call.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GTask;

/**
 * Sets a task's phase on the server, with a note in the task's history when addNote is set.
 */
class TaskPhaseCall extends ApiCall {
    public TaskPhaseCall(GTask task, String phase, boolean addNote, GApiCallListener listener) {
        _task = task;
        _phase = phase;
        _addNote = addNote;
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.str("task/") + Helpers.toString(_task.getId()) + StringLookup.str("/phase");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public GPrimitive post() {
        GPrimitive data = CoreFactory.createPrimitive(2);
        // The phase string is sent as given, with no check against known phases.
        data.put(StringLookup.str("phase"), _phase);
        data.put(StringLookup.str("add_note"), _addNote);
        return data;
    }

    @Override
    public void process(GPrimitive body) {
        _listener.complete(_task, null);
    }

    private GTask _task;
    private String _phase;
    private boolean _addNote;
}
