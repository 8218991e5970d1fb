/*
 * Keeps the agent's session list in step with the server and runs one flow manager per session.
 * start() hooks listeners on the enroute manager, the task manager and, when present, the location
 * manager, then requests the session list. The reply reaches sessionsLoadedHandler, which replaces
 * the task manager's tasks and calls mergeSessions to rebuild _sessions and _sessionsIndex, create
 * missing flows and send started and completed events through the shared listener source.
 * _refreshing and _refreshAgain fold overlapping refresh calls into one follow-up request. Task,
 * location and org config events create or reset flows; stop() undoes what start() hooked up.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.EnRouteEvents;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;

import java.util.Iterator;

class SessionManager implements GSessionManagerPrivate
{
    /**
     * Only builds empty collections and the event source bound to the manager's handler; nothing
     * is hooked or fetched until start(). The cast throws ClassCastException if the manager does
     * not implement GEnRouteManagerPrivate.
     */
    public SessionManager(GEnRouteManager manager)
    {
        _enRouteManager = (GEnRouteManagerPrivate)manager;
        _commonSource = new CommonSource(StringLookup.str("SessionManager"), _enRouteManager.getHandler());
        _sessions = new GVector<GSession>();
        _sessionsIndex = new GHashtable<Long, GSession>();
        _started = false;
        _refreshing = false;
        _refreshAgain = false;
    }

    public boolean start()
    {
        _enRouteManagerListener = new EnRouteManagerListener(Helpers.wrapThis(this));
        _enRouteManager.addListener(_enRouteManagerListener);

        // The task manager reference is kept so that stop() can remove the same listener from the
        // same object.
        _taskManager = (GTaskManagerPrivate)_enRouteManager.getTaskManager();
        // Task manager events are reposted onto the Briroto handler by TaskManagerListener instead
        // of being handled inside the task manager's dispatch.
        _taskManagerListener = new TaskManagerListener(Helpers.wrapThis(this), _enRouteManager.getBriroto().getHandler());
        _taskManager.addListener(_taskManagerListener);

        // set started flag
        _started = true;

        // hook location manager
        if ((_enRouteManager.getBriroto() != null) && (_enRouteManager.getBriroto().getLocationManager() != null)) {
            // This listener is made only when both the Briroto object and its location manager
            // exist, and stop() repeats the same test before removing it.
            _locationManagerListener = new LocationManagerListener(Helpers.wrapThis(this));
            _enRouteManager.getBriroto().getLocationManager().addListener(_locationManagerListener);
        }

        // fetch sessions immediately
        refreshInternal();

        // The session list arrives later through SessionListTask, so true says nothing about the
        // fetch.
        return true;
    }

    public void stop()
    {
        // stop the session flows while this manager still counts as started, as they unhook from it
        if (_sessions != null) {
            // Each flow is stopped and then detached from its session, so a later
            // createSessionFlowIfNeeded on the same object would build a fresh flow rather than
            // reuse a stopped one.
            for (GSession session : _sessions) {
                stopSessionFlow(session);
                ((GSessionPrivate)session).setSessionFlowManager(null);
            }
        }

        // reset started flag
        _started = false;

        // unhook from enroute manager
        if (_enRouteManager != null) {
            if ((_enRouteManager.getBriroto() != null) && (_enRouteManager.getBriroto().getLocationManager() != null)) {
                _enRouteManager.getBriroto().getLocationManager().removeListener(_locationManagerListener);
            }
            // After the reference is cleared, a repeated stop() skips this whole block.
            _enRouteManager.removeListener(_enRouteManagerListener);
            _enRouteManager = null;
        }
        _enRouteManagerListener = null;

        // unhook from task manager
        if (_taskManager != null) {
            _taskManager.removeListener(_taskManagerListener);
            _taskManager = null;
        }
        _taskManagerListener = null;

        // remove any remaining sessions
        _sessions = null;
        _sessionsIndex.clear();
        _sessionsIndex = null;

        _commonSource = null;
    }

    public boolean isStarted()
    {
        return _started;
    }

    public void refresh()
    {
        refreshInternal();
    }

    public GArray<GSession> getSessions()
    {
        // Returns the field itself, not a copy. Each merge assigns a new vector, so a caller
        // holding an old result keeps seeing the list as it was when fetched.
        return _sessions;
    }

    public boolean anyActiveSessions()
    {
        // Only STARTED counts. A list holding only CREATED or STARTING sessions returns false.
        for (GSession s : _sessions) {
            if (EnRouteConstants.SESSION_STATE_STARTED == s.getState()) {
                return true;
            }
        }

        return false;
    }

    public GSession findSessionById(long id)
    {
        // The index is rebuilt on every merge and holds no completed sessions, because
        // mergeSessions drops them.
        return _sessionsIndex.get(id);
    }

    /**
     * Takes effect only while the manager is started and the session is still CREATED; in any
     * other case it logs and returns with nothing changed.
     */
    public void updateSessionTasks(GSession session, GVector<Object> tasks) {
        if (!isStarted()) {
            Helpers.log(3, Helpers.staticString("SessionManager updateSessionTasks() failed: SessionManager not started"));
            return;
        }

        if (EnRouteConstants.SESSION_STATE_CREATED != session.getState()) {
            Helpers.log(3, Helpers.staticString("SessionManager startSession() failed: session state is not SESSION_STATE_CREATED"));
            return;
        }

        //create local task list
        GVector<GTask> sessionTasks = new GVector<GTask>();
        // Each element is cast to GTask as it is read, so a non-task element throws
        // ClassCastException during the copy, before the session is changed.
        for (GTask task : (GVector<GTask>)(GVector)tasks) {
            sessionTasks.addElement(task);
        }

        //application task list updated
        ((GSessionPrivate)session).setTasks(sessionTasks);

        // perform server call
        _enRouteManager.getRequestManager().invokeCall(new SessionTasksUpdateCall(session, new SessionTasksUpdateTask(Helpers.wrapThis(this))));
        // Listeners are told as soon as the local task list is set; they do not wait for the
        // server reply.
        sessionsChanged();
    }

    public void sessionActiveTaskChanged(GSession session, GTask activeTask) {
        if (!isStarted()) {
            return;
        }

        // Only forwards the change to listeners. No flow is created or reset here.
        spreadSessionActiveTaskChanged(session, activeTask);
    }

    public void sessionActiveTaskPhaseChanged(GSession session, GTask activeTask) {
        if (!isStarted()) {
            return;
        }

        spreadSessionActiveTaskPhaseChanged(session, activeTask);
    }

    /**
     * Searches only STARTED sessions and compares tasks by reference, not by id. Because
     * lookUpTasks swaps in the task manager's instances, tasks reported by task events match.
     * Returns the first owning session, or null.
     */
    public GSession findTaskParentSession(GTask task)
    {
        GSession targetSession = null;

        for (GSession session : _sessions) {
            if (EnRouteConstants.SESSION_STATE_STARTED != session.getState()) {
                continue;
            }

            for (GTask t : session.getTasks()) {
                if (t == task) {
                    targetSession = session;
                    // Leaves the task loop only; the check below then ends the session loop.
                    break;
                }
            }

            if (targetSession != null) {
                break;
            }
        }

        return targetSession;
    }

    //
    // Listener management
    //

    public boolean addListener(GListener listener)
    {
        return _commonSource.addListener(listener);
    }

    public boolean removeListener(GListener listener)
    {
        return _commonSource.removeListener(listener);
    }

    public GArray<GListener> getListeners()
    {
        return _commonSource.getListeners();
    }

    /**
     * Every notify and spread method ends here, so all listeners registered through addListener
     * get each session event.
     */
    public void eventsOccurred(GSource source, int code, int why, Object what, Object extra)
    {
        _commonSource.eventsOccurred(source, code, why, what, extra);
    }

    public void refreshInternal() {
        if (!isStarted()) {
            Helpers.log(3, Helpers.staticString("SessionManager refresh() failed: SessionManager not started"));
            return;
        }

        // Example: two refresh() calls during one request set _refreshAgain once, and
        // sessionLoadCompleted then issues exactly one more request.
        if (_refreshing) {
            // if refresh already in progress, don't start another request, just schedule refresh after current request completes
            _refreshAgain = true;
            return;
        }

        // flag refresh in progress
        _refreshing = true;

        // update briroto
        _enRouteManager.refreshBriroto();

        // refresh sessions
        syncSessions();
    }

    private void syncSessions()
    {
        // The flags true, true, false, false ask for started and completed notifications without
        // forcing any session state.
        _enRouteManager.getRequestManager().invokeCall(new SessionListCall(_enRouteManager.getSelfAgent(), false, new SessionListTask(Helpers.wrapThis(this), true, true, false, false)));
    }

    private void updateSessionsIndex(GArray<GSession> sessions)
    {
        // The index is rebuilt from scratch, so any session missing from the new list also drops
        // out of the index.
        _sessionsIndex.clear();

        int count = sessions.length();
        for (int i = 0; i < count; ++i) {
            GSession session = sessions.at(i);
            _sessionsIndex.put(session.getId(), session);
        }
    }

    private GVector<GTask> lookUpTasks(GArray<GTask> tasks)
    {
        GVector<GTask> result = new GVector<GTask>();

        for (GTask t : tasks) {
            // Prefers the instance already registered with the task manager under the same id, so
            // sessions share the objects that task events report. Unmatched tasks are kept as they
            // were received.
            GTask registered = _enRouteManager.getTaskManager().findTaskById(t.getId());

            if (null != registered) {
                result.addElement(registered);
            } else {
                result.addElement(t);
            }
        }

        return result;
    }

    /**
     * Listeners are told first and then a flow is ensured. If the session already has a flow, only
     * the event is sent.
     */
    public void sessionStarted(GSession session)
    {
        // can't start a null session
        if (session == null) {
            Helpers.log(3, Helpers.staticString("SessionManager sessionStarted() failed: session is null"));
            return;
        }

        // notify session started
        spreadSessionStarted(session);

        // start session flow
        createSessionFlowIfNeeded(session);
    }

    /**
     * The flow is stopped but stays attached to the session, so a later createSessionFlowIfNeeded
     * on this object does not build a new one.
     */
    public void sessionCompleted(GSession session)
    {
        // can't complete a null session
        if (session == null) {
            Helpers.log(3, Helpers.staticString("SessionManager sessionCompleted() failed: session is null"));
            return;
        }

        // stop session flow
        stopSessionFlow(session);

        // notify session completed
        spreadSessionCompleted(session);
    }

    /**
     * Runs on the Briroto handler. Only tasks of a state 3 session lead to a flow.
     */
    private void taskStarted(GTask task)
    {
        if (!isStarted()) {
            return;
        }

        // Tasks outside any STARTED session give null, and then nothing happens.
        GSession session = findTaskParentSession(task);

        if (session != null) {
            createSessionFlowIfNeeded(session);
        }
    }

    private void taskPhaseChanged(GTask task, String phase)
    {
        if (!isStarted()) {
            return;
        }

        // The phase value is not used; a phase change only makes sure the owning session has a
        // flow.
        GSession session = findTaskParentSession(task);

        if (session != null) {
            createSessionFlowIfNeeded(session);
        }
    }

    /**
     * Reached from EnRouteManagerListener when the org config bit is set in the why mask.
     */
    private void orgConfigUpdated()
    {
        // reset all session flows
        resetSessionFlows();
    }

    /**
     * getBriroto() and getLocationManager() are dereferenced without checks. This listener is only
     * registered when both were non-null at start().
     */
    private void locationManagerStateChanged()
    {
        // reset session flows whenever location manager enters state 3
        if (3 == _enRouteManager.getBriroto().getLocationManager().getLocationState()) {
            resetSessionFlows();
        }
    }

    /**
     * Unlike stopSessionFlow, this detaches the old flow, so every session in the list gets a new,
     * started flow whatever its state.
     */
    private void resetSessionFlows()
    {
        // reset all session flows
        for (GSession session : _sessions) {
            GSessionPrivate sp = (GSessionPrivate)session;

            // generate new session flows
            GSessionFlowManager sessionFlow = sp.getSessionFlowManager();
            if (sessionFlow != null) {
                sessionFlow.stop();
            }
            sp.setSessionFlowManager(null);
            createSessionFlowIfNeeded(session);
        }
    }

    /**
     * Flows are made for any session in the list, whatever its state. The null check makes
     * repeated calls harmless.
     */
    private void createSessionFlowIfNeeded(GSession session)
    {
        // if session flow already exists, do nothing
        GSessionPrivate sp = (GSessionPrivate)session;
        if (sp.getSessionFlowManager() != null) {
            return;
        }

        // create & start session flow for the given session
        GSessionFlowManager sessionFlow = new SessionFlowManager(session);
        sp.setSessionFlowManager(sessionFlow);
        sessionFlow.start(_enRouteManager);
    }

    private void stopSessionFlow(GSession session)
    {
        // if session flow doesn't exist, do nothing
        GSessionPrivate sp = (GSessionPrivate)session;
        if (sp.getSessionFlowManager() == null) {
            return;
        }

        // stop session flow for the given session
        sp.getSessionFlowManager().stop();
    }

    public void sessionsChanged()
    {
        // The session and extra slots are null because the whole list changed; listeners read
        // getSessions() for the new list.
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_SESSIONS, EnRouteEvents.SESSIONS_SESSION_LIST_CHANGED, null, null);
    }

    public void spreadSessionStarted(GSession session)
    {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_SESSIONS, EnRouteEvents.SESSIONS_SESSION_STARTED, session, null);
    }

    public void sessionFailedToStart(GSession session, String reason)
    {
        // The failure reason travels in the extra slot, with the session in the what slot.
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_SESSIONS, EnRouteEvents.SESSIONS_SESSION_START_FAILED, session, reason);
    }

    public void spreadSessionCompleted(GSession session)
    {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_SESSIONS, EnRouteEvents.SESSIONS_SESSION_COMPLETED, session, null);
    }

    public void sessionFailedToComplete(GSession session, String reason)
    {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_SESSIONS, EnRouteEvents.SESSIONS_SESSION_COMPLETION_FAILED, session, reason);
    }

    public void spreadSessionActiveTaskChanged(GSession session, GTask activeTask) {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_SESSIONS, EnRouteEvents.SESSIONS_SESSION_ACTIVE_TASK_CHANGED, session, activeTask);
    }

    public void spreadSessionActiveTaskPhaseChanged(GSession session, GTask activeTask) {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_SESSIONS, EnRouteEvents.SESSIONS_SESSION_ACTIVE_TASK_PHASE_CHANGED, session, activeTask);
    }

    /**
     * Replies that arrive after stop() are ignored.
     */
    protected void sessionsLoadedHandler(GVector<GSession> sessions, boolean spreadStarted, boolean spreadCompleted, boolean forceStarted, boolean forceCompleted)
    {
        if (!isStarted()) {
            return;
        }

        // update tasks to current session list
        GVector<GTask> tasks = new GVector<GTask>();

        // Collects every task of every returned session, completed ones included. The task manager
        // must hold this list before mergeSessions, whose lookUpTasks asks the task manager by id.
        Iterator<GSession> itSession = sessions.iterator();
        while (itSession.hasNext()) {
            GSession s = itSession.next();
            for (GTask t : s.getTasks()) {
                tasks.addElement(t);
            }
        }
        GTaskManagerPrivate gtm = _enRouteManager.getTaskManagerPrivate();
        gtm.replaceTasks(tasks);


        // merge existing sessions and separate started and completed sessions
        mergeSessions(sessions, spreadStarted, spreadCompleted);

        // if requested, force sessions into started/completed state forcefully
        for (GSession session : sessions) {
            // The force flags act on the raw reply list, including completed sessions that
            // mergeSessions left out. If both flags are set, forceStarted wins because of the
            // continue.
            GSessionPrivate sp = (GSessionPrivate)session;

            // force started sessions
            if (forceStarted) {
                sp.setState(EnRouteConstants.SESSION_STATE_STARTED);
                sessionStarted(sp);
                continue;
            }

            // force completed sessions
            if (forceCompleted) {
                sp.setState(EnRouteConstants.SESSION_STATE_COMPLETED);
                sessionCompleted(sp);
            }
        }

        // signal sessions changed event
        sessionsChanged();

        // perform all completion tasks
        sessionLoadCompleted();
    }

    /**
     * A failed load still clears the in-progress flag, so a queued refresh is sent and later
     * refreshes are not blocked.
     */
    protected void sessionListFailedToLoad(String reason)
    {
        // perform all completion tasks
        sessionLoadCompleted();
    }

    private void sessionLoadCompleted()
    {
        // reset refreshing flag
        _refreshing = false;
        // _refreshing is already false, so this refresh() sends a new request instead of queueing
        // again.
        if (_refreshAgain) {
            _refreshAgain = false;
            refresh();
        }
    }

    /**
     * Builds the new list from the reply and reuses existing session objects matched by id, so
     * outside references and their flows survive the refresh. It records which sessions newly
     * reached STARTED so that listeners can be told after the list and index are updated.
     */
    private void mergeSessions(GVector<GSession> uptodateSessions, boolean spreadStarted, boolean spreadCompleted)
    {
        int updatedState;
        GSession input;
        GSessionPrivate mutant;

        // create collection for sessions in merged state
        GVector<GSession> mergedSessions = new GVector<GSession>();

        // create backups for current sessions
        GVector<GSession> previousSessions = new GVector<GSession>(_sessions);

        // create collections for started and completed sessions
        GVector<GSession> startedSessions = new GVector<GSession>();
        GVector<GSession> completedSessions = new GVector<GSession>();

        // iterate through up to date session list
        for (GSession session : uptodateSessions) {
            // completed sessions are not in our merged state
            if (EnRouteConstants.SESSION_STATE_COMPLETED == session.getState()) {
                // Skipped sessions are also missing from the rebuilt index, and that is how the
                // loops below detect them as removed.
                continue;
            }

            // Runs for every kept session, new or existing, against the task list the task manager
            // was just given.
            GVector<GTask> referenceTasks = lookUpTasks(session.getTasks());

            // try to locate mutant session in current sessions
            mutant = (GSessionPrivate)_sessionsIndex.get(session.getId());
            if (null != mutant) {
                updatedState = mutant.getState();
                if (EnRouteConstants.SESSION_STATE_STARTED == session.getState()) {
                    // Example: a local CREATED session that the server reports as STARTED is
                    // queued for a started event and loses its flow; a session already STARTED
                    // locally is not queued again.
                    if ((EnRouteConstants.SESSION_STATE_UNKNOWN == updatedState) || (EnRouteConstants.SESSION_STATE_CREATED == updatedState) || (EnRouteConstants.SESSION_STATE_STARTING == updatedState)) {
                        startedSessions.addElement(mutant);
                        // Its flow watched the session before it started; a new one is made below.
                        stopSessionFlow(mutant);
                        mutant.setSessionFlowManager(null);
                    }
                } else if (EnRouteConstants.SESSION_STATE_COMPLETED == session.getState()) {
                    if (EnRouteConstants.SESSION_STATE_COMPLETED != updatedState) {
                        completedSessions.addElement(mutant);
                    }
                }
                // The merge runs after the state comparison above. The tasks are then set to the
                // shared instances in place of those carried by the reply.
                mutant.merge(session);
                mutant.setTasks(referenceTasks);
                mergedSessions.addElement(mutant);
                continue;
            }

            // update input
            input = session;
            // A session not seen before is kept as the reply object itself.
            mutant = (GSessionPrivate)input;

            if (EnRouteConstants.SESSION_STATE_STARTED == session.getState()) {
                startedSessions.addElement(input);
            } else if (EnRouteConstants.SESSION_STATE_COMPLETED == session.getState()) {
                completedSessions.addElement(input);
            }
            mutant.setTasks(referenceTasks);
            mergedSessions.addElement(input);
        }

        // update state
        _sessions = mergedSessions;
        // The index must be rebuilt before the loops below, which test membership against it.
        updateSessionsIndex(_sessions);

        // startup new session flows
        for (GSession session : _sessions) {
            // Sessions whose flows were dropped above get new ones here, before listeners hear
            // that they started.
            createSessionFlowIfNeeded(session);
        }

        // notify started sessions
        if (spreadStarted) {
            // sessionStarted calls createSessionFlowIfNeeded again, which finds the flow just made
            // and only sends the event.
            for (GSession session : startedSessions) {
                sessionStarted(session);
            }
        }

        // notify completed session
        if (spreadCompleted) {
            for (GSession session : completedSessions) {
                if (!_sessionsIndex.containsKey(session.getId())) {
                    sessionCompleted(session);
                }
            }

            // notify about sessions that were removed from the list
            for (GSession session : previousSessions) {
                // Example: a previously listed session whose id is absent from the reply, or which
                // was reported COMPLETED and skipped, is not in the new index, so it gets
                // sessionCompleted, which stops its flow.
                if (!_sessionsIndex.containsKey(session.getId())) {
                    sessionCompleted(session);
                }
            }
        }

        // synchronize operation list with current sessions & tasks
        OperationTickets.sync(_enRouteManager, false);

        // ensure session-ticket mapping is up to date
        SessionTickets.sync(_enRouteManager);
    }

    protected void sessionTasksUpdatedHandler(GSession session){
    }

    protected void failedToUpdatedSessionTasksHandler(GSession session){
    }

    private static class EnRouteManagerListener implements GListener
    {
        public EnRouteManagerListener(SessionManager sessionManager)
        {
            _sessionManager = sessionManager;
        }

        //
        // GListener interface
        //

        public void eventsOccurred(GSource source, int code, int why, Object what, Object extra)
        {
            // why is a bitmask; any other bits set alongside the org config bit are ignored.
            if ( (EnRouteEvents.LISTENER_ENROUTE_MANAGER == code) &&
                 ((EnRouteEvents.ENROUTE_MANAGER_ORG_CONFIG_UPDATED & why) != 0) ) {
                _sessionManager.orgConfigUpdated();
            }
        }

        //
        // Data members
        //

        private SessionManager _sessionManager;
    }

    private static class LocationManagerListener implements GEventListener
    {
        public LocationManagerListener(SessionManager sessionManager)
        {
            _sessionManager = sessionManager;
        }

        //
        // GEventListener interface
        //

        public void eventsOccurred(GBriroto sender, int code, int why, Object what) {
            // Acts on code 8 with the lowest why bit set. The state itself is read back from the
            // location manager afterwards.
            if ( (8 == code) &&
                 ((1 & why) != 0) ) {
                _sessionManager.locationManagerStateChanged();
            }
        }

        //
        // Data members
        //

        private SessionManager _sessionManager;
    }

    private static class TaskManagerListener implements GListener
    {
        public TaskManagerListener(SessionManager sessionManager, GHandler handler)
        {
            _sessionManager = sessionManager;
            _handler = handler;
        }

        private static class AsyncTaskStarted implements Runnable
        {
            public AsyncTaskStarted(SessionManager sessionManager, GTask task)
            {
                _sessionManager = sessionManager;
                _task = task;
            }

            public void run()
            {
                _sessionManager.taskStarted(_task);
            }

            private SessionManager _sessionManager;
            private GTask _task;
        }

        private static class AsyncTaskPhaseChanged implements Runnable
        {
            public AsyncTaskPhaseChanged(SessionManager sessionManager, GTask task, String phase)
            {
                _sessionManager = sessionManager;
                _task = task;
                _phase = phase;
            }

            public void run()
            {
                _sessionManager.taskPhaseChanged(_task, _phase);
            }

            private SessionManager _sessionManager;
            private GTask _task;
            private String _phase;
        }

        //
        // GListener interface
        //

        public void eventsOccurred(GSource source, int code, int why, Object what, Object extra) {
            // One event can carry both bits, in which case both runnables are posted, the started
            // one first.
            if ( EnRouteEvents.LISTENER_TASKS == code ) {
                if ( 0 != ( why & EnRouteEvents.TASKS_TASK_STARTED) ) {
                    asyncTaskStarted((GTask)what);
                }
                if ( 0 != ( why & EnRouteEvents.TASKS_TASK_PHASE_CHANGED) ) {
                    // The task is read from the what slot and the phase string from the extra
                    // slot.
                    asyncTaskPhaseChanged((GTask)what, (String)extra);
                }
            }
        }

        public void asyncTaskStarted(GTask task) {
            // The runnable keeps the task reference. If stop() has run before it executes, the
            // started check in taskStarted returns early.
            _handler.post(new AsyncTaskStarted(_sessionManager, task));
        }

        public void asyncTaskPhaseChanged(GTask task, String phase) {
            _handler.post(new AsyncTaskPhaseChanged(_sessionManager, task, phase));
        }

        //
        // Data members
        //

        private SessionManager _sessionManager;
        private GHandler _handler;
    }

    /**
     * Carries the request's four flags through to sessionsLoadedHandler. A failure goes through
     * sessionListFailedToLoad, so the refresh guard is released on both outcomes.
     */
    private class SessionListTask extends ApiCall.ApiListenerBase
    {
        private SessionManager _sessionManager;

        private boolean _spreadStarted;
        private boolean _spreadCompleted;
        private boolean _forceStarted;
        private boolean _forceCompleted;

        public SessionListTask(SessionManager sessionManager, boolean spreadStarted, boolean spreadCompleted, boolean forceStarted, boolean forceCompleted)
        {
            // pick up enroute manager
            _enRouteManager = sessionManager._enRouteManager;
            _sessionManager = sessionManager;

            // process flags
            _spreadStarted = spreadStarted;
            _spreadCompleted = spreadCompleted;
            _forceStarted = forceStarted;
            _forceCompleted = forceCompleted;
        }

        public void complete(Object result, Object extra)
        {
            // process session list
            GVector<GSession> sessions = (GVector<GSession>)result;
            // The result is expected to be a vector of sessions; the cast does not check the
            // element type.
            _sessionManager.sessionsLoadedHandler(sessions, _spreadStarted, _spreadCompleted, _forceStarted, _forceCompleted);
        }

        public void failed(String reason)
        {
            // session list failed to load
            _sessionManager.sessionListFailedToLoad(reason);
        }
    }

    private class SessionTasksUpdateTask extends ApiCall.ApiListenerBase
    {
        private SessionManager _sessionManager;
        private GSession _session;

        public SessionTasksUpdateTask(SessionManager sessionManager)
        {
            // pick up enroute manager
            _enRouteManager = sessionManager._enRouteManager;
            _sessionManager = sessionManager;
        }

        public void complete(Object result, Object extra)
        {
            // notify that session tasks were updated
            GSessionPrivate session = (GSessionPrivate)result;
            // Only a non-null result is passed on to the handler.
            if (result != null) {
                _sessionManager.sessionTasksUpdatedHandler(session);
            }
        }

        public void failed(String reason)
        {
            _sessionManager.failedToUpdatedSessionTasksHandler(_session);
        }
    }

    //
    // Data Members
    //

    private GEnRouteManagerPrivate _enRouteManager;
    protected GTaskManagerPrivate _taskManager;
    protected GListener _enRouteManagerListener;
    protected GListener _taskManagerListener;
    protected GEventListener _locationManagerListener;
    private boolean _started;
    /**
     * True from the start of a request until sessionLoadCompleted, whether the request succeeded
     * or failed.
     */
    private boolean _refreshing;
    /**
     * Records refresh calls made while a request was in progress; it is cleared when the follow-up
     * request is sent.
     */
    private boolean _refreshAgain;
    /**
     * Holds only the non-completed sessions from the last merge, in reply order; null after
     * stop().
     */
    private GVector<GSession> _sessions;
    /**
     * Maps session id to the same objects held in _sessions, rebuilt by updateSessionsIndex after
     * each merge.
     */
    private GHashtable<Long, GSession> _sessionsIndex;
    private GSource _commonSource;
}
