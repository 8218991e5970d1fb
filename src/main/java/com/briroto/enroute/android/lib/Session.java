/*
 * Builds a session from a parsed API response and lets later sessions update it. The constructor
 * reads ids and times, parses the tasks into rank order, reads the operation only if present, and
 * derives the state from the "completed" key. merge takes the incoming state, except that a local
 * completing state waits for completion, and it copies the description, start time and operation.
 * Active-task queries are passed to a flow manager set from outside, with defaults when there is
 * none.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;

import java.util.Comparator;

class Session implements GSessionPrivate {

    /**
     * Default constructor
     *
     * @param primitive session API response
     */
    public Session(GPrimitive primitive) {
        _id = primitive.getLong(StringLookup.str("_id"));
        _createdTime = primitive.getLong(StringLookup.str("created_time"));
        _description = primitive.getString(StringLookup.str("description"));
        // Tasks are parsed once here, in ascending rank order; merge never replaces them.
        _tasks = parseTasks(primitive.get(StringLookup.str("tasks")));
        _startTime = primitive.getLong(StringLookup.str("start_time"));
        _orgId = primitive.getLong(StringLookup.str("org_id"));
        _agentId = primitive.getLong(StringLookup.str("agent_id"));
        _operationId = primitive.getLong(StringLookup.str("operation_id"));

        // _operationId is always read, but the Operation object is built only when the key exists,
        // so _operation may stay null.
        if (primitive.hasKey(StringLookup.str("operation"))) {
            _operation = new Operation(primitive.get(StringLookup.str("operation")));
        }

        // A missing "completed" key gives CREATED, false gives STARTED and true gives COMPLETED.
        if (primitive.hasKey(StringLookup.str("completed"))) {
            if (primitive.getBool(StringLookup.str("completed"))) {
                _state = EnRouteConstants.SESSION_STATE_COMPLETED;
            } else {
                _state = EnRouteConstants.SESSION_STATE_STARTED;
            }
        } else {
            _state = EnRouteConstants.SESSION_STATE_CREATED;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getId() {
        return _id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getCreatedTime() {
        return _createdTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return _description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getState() {
        return _state;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GArray<GTask> getTasks() {
        return _tasks;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getStartTime() {
        return _startTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getOrgId() {
        return _orgId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getAgentId() {
        return _agentId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getOperationId() {
        return _operationId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GOperation getOperation() {
        return _operation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCompletionReason() {
        return _completionReason;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GTask getActiveTask() {
        // Null, or -1 in getActiveTaskIndex, until setSessionFlowManager provides a manager.
        return _sessionFlowManager == null ? null : _sessionFlowManager.getActiveTask();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getActiveTaskIndex() {
        return _sessionFlowManager == null ? -1 : _sessionFlowManager.getActiveTaskIndex();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void merge(GSession session) {
        int newState = session.getState();

        // A session starting locally moves to started once the server reports it.
        if (EnRouteConstants.SESSION_STATE_STARTING == _state && EnRouteConstants.SESSION_STATE_STARTED == newState) {
            _state = newState;
        }

        // A local completing state is kept until the incoming state is completed: local COMPLETING
        // with incoming STARTED stays COMPLETING. In any other local state the incoming state
        // replaces it, so local STARTING with incoming CREATED becomes CREATED.
        if (EnRouteConstants.SESSION_STATE_COMPLETING == _state) {
            if (EnRouteConstants.SESSION_STATE_COMPLETED == newState) {
                _state = newState;
            }
        } else {
            _state = newState;
        }

        // Description, operation and start time (which a created session gets once it starts)
        // always come from the incoming session. Id, created time, tasks and completion reason are
        // kept.
        _description = session.getDescription();
        _startTime = session.getStartTime();
        _operationId = session.getOperationId();
        _operation = session.getOperation();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setState(int state) {
        _state = state;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTasks(GVector<GTask> tasks) {
        // The list replaces the current one as given; it is not sorted by rank again.
        _tasks = tasks;
    }

    /**
     * Parses the tasks of the Session API response and orders them by rank
     * @param object tasks array of the Session API response
     * @return the tasks sorted by rank
     */
    private GVector<GTask> parseTasks(GPrimitive object) {
        // Each task is paired with its rank so the tasks can be sorted, and the ranks are then
        // dropped.
        GVector<TaskRank> taskRankVector = new GVector<TaskRank>();
        GArray<GPrimitive> tasks = object.getArray();
        int tasksCount = tasks.length();
        for (int i = 0; i < tasksCount; i++) {
            GPrimitive taskPrimitive = tasks.at(i);
            Task task = new Task(taskPrimitive.get(StringLookup.str("task")));
            long taskRank = taskPrimitive.getLong(StringLookup.str("rank"));
            taskRankVector.addElement(new TaskRank(task, taskRank));
        }
        // Sorted ascending by rank, so a task with rank 3 comes before one with rank 7.
        taskRankVector.sort(new TaskRankComparator());
        GVector<GTask> result = new GVector<GTask>();
        for (TaskRank taskRank : taskRankVector) {
            result.addElement(taskRank.getTask());
        }
        return result;
    }

    /**
     * Helper class pairing a Task element of session payload with its RANK field
     */
    private class TaskRank implements GCommon {

        TaskRank(GTask task, long rank) {
            _task = task;
            _rank = rank;
        }

        GTask getTask() {
            return _task;
        }

        long getRank() {
            return _rank;
        }

        GTask _task;
        long _rank;
    }

    /**
     * Generic Comparator interface
     */
    private interface GTaskRankComparator extends Comparator<TaskRank> {}

    /**
     * Helper class implementing GTaskRankComparator interface. It allows to sort tasks by inputs rank
     */
    private static class TaskRankComparator implements GTaskRankComparator {
        @Override
        public int compare(TaskRank taskRank1, TaskRank taskRank2) {
            // The difference of the ranks, cast to int, gives the order: ranks 3 and 7 give -4, so
            // rank 3 comes first.
            return (int)(taskRank1.getRank() - taskRank2.getRank());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCompletionReason(int completionReason) {
        _completionReason = completionReason;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSessionFlowManager(GSessionFlowManager sessionFlowManager) {
        _sessionFlowManager = sessionFlowManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GSessionFlowManager getSessionFlowManager() {
        return _sessionFlowManager;
    }

    private long _id;
    private long _createdTime;
    private String _description;
    private GVector<GTask> _tasks;
    private long _startTime;
    private long _orgId;
    private long _agentId;
    private long _operationId;
    private GOperation _operation;
    /**
     * One of the EnRouteConstants session states, set by the constructor, merge or setState.
     */
    private int _state;
    /**
     * Zero until setCompletionReason is called; merge does not change it.
     */
    private int _completionReason;
    private GSessionFlowManager _sessionFlowManager;
}
