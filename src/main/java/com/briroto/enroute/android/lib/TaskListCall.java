/*
 * Describes the request for the agent's own tasks and turns its array reply into Task objects,
 * which it hands to the listener.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GTask;

class TaskListCall extends ApiCall
{
    public TaskListCall(GApiCallListener listener)
    {
        // pick up listener
        _listener = listener;
    }

    public TaskListCall(GArray<Long> ids, GApiCallListener listener)
    {
        // pick up task ids
        _ids = ids;

        // pick up listener
        _listener = listener;
    }

    public String url()
    {
        // construct URL
        StringBuilder url = new StringBuilder(256);
        url.append("agent/self/tasks");

        int i, c;
        if (_ids != null) {
            // Example: ids 5 and 9 give agent/self/tasks?ids=5,9, because only the first separator
            // is '='. An empty id array gives agent/self/tasks?ids with no value.
            char separator = '=';
            url.append("?ids");
            c = _ids.length();
            for (i = 0; i < c; ++i) {
                url.append(separator);
                url.append(_ids.at(i).longValue());
                separator = ',';
            }
        } else {
            // Without ids, the query asks for tasks that are not completed, in ascending order,
            // with operations included.
            url.append("?sort_by=order&sort_mode=asc&state=not_completed&operations=true");
        }

        return url.toString();
    }

    @Override
    public void process(GPrimitive value)
    {
        // Any reply that is not an array reports failure with a null reason.
        if (value.getArray() != null) {
            // get all tasks from the response
            GVector<GTask> tasks = new GVector<GTask>(value.size());
            CoreFactory.createPrimitive(1);
            for (GPrimitive t : value.getArray()) {
                tasks.addElement(new Task(t));
            }

            // inform listener about task list
            _listener.complete(tasks, null);
        } else {
            // invalid response
            _listener.failed(null);
        }
    }

    /**
     * Null selects the filtered list query instead of a lookup by id; only the second constructor
     * sets it.
     */
    public GArray<Long> _ids;
}
