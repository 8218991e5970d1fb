/*
 * Sends one session's whole task order. post turns the tasks kept at construction into a list of
 * task id and rank pairs. process changes nothing locally and hands the listener a new Session
 * built from the reply.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;

/**
 * Sends a session's tasks in their order; the listener gets the session as the server now has it.
 */
class SessionTasksUpdateCall extends ApiCall {
    public SessionTasksUpdateCall(GSession session, GApiCallListener listener) {
        _session = session;
        // The order asked for now; a session list that arrives before the post must not change it.
        _tasks = session.getTasks();
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.str("session/") + Helpers.toString(_session.getId()) + StringLookup.str("/tasks");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public GPrimitive post() {
        GPrimitive data = CoreFactory.createPrimitive(2);
        // Items are added to this primitive with put and no key, one per task, so the list keeps
        // the loop's order.
        GPrimitive tasks = CoreFactory.createPrimitive(1);
        GArray<GTask> list = _tasks;
        // Rank is the task's position counted from zero: tasks A, B and C give the pairs (A, 0),
        // (B, 1) and (C, 2). An empty task list sends an empty list.
        for (int rank = 0; rank < list.length(); rank++) {
            GPrimitive item = CoreFactory.createPrimitive(2);
            item.put(StringLookup.str("task"), list.at(rank).getId());
            // The int position is widened to long before it is stored.
            item.put(StringLookup.str("rank"), (long)rank);
            tasks.put(item);
        }
        data.put(StringLookup.str("tasks"), tasks);
        return data;
    }

    @Override
    public void process(GPrimitive body) {
        _listener.complete(new Session(body), null);
    }

    private GSession _session;
    private GArray<GTask> _tasks;
}
