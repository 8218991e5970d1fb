/*
 * Drives one session's on-site flow by watching geofence triggers and task phase changes. start
 * attaches listeners to the task manager and the triggers manager. It also starts an EtaCalculator
 * when routing is enabled and registers geo triggers around the organization's base location and
 * each open task's destination. stop undoes this and expects start to have run. When a trigger
 * this instance registered fires, its name is split back into a kind and an id, and the matching
 * handler sends an API call whose success refreshes the session manager. Task phase and ticket
 * changes rebuild the whole trigger set and may move the active task index forward, which is
 * reported to the session manager.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrigger;
import com.briroto.android.api.GTriggersManager;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.EventListenerBase;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.EnRouteEvents;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;

class SessionFlowManager implements GSessionFlowManager {
    public SessionFlowManager(GSession session) {
        _session = session;
    }

    @Override
    public GTask getActiveTask() {
        // Indexes the session's current task list with the stored index, which starts at 0 and in
        // this class only moves forward through taskPhaseChanged.
        return _session.getTasks().at(getActiveTaskIndex());
    }

    @Override
    public int getActiveTaskIndex() {
        return _activeTaskIndex;
    }

    @Override
    public boolean start(GEnRouteManager enRouteManager) {
        // The casts assume the passed manager and its task manager implement the private
        // interfaces; any other implementation fails here with a ClassCastException.
        _enRouteManager = (GEnRouteManagerPrivate) enRouteManager;
        _taskManager = ((GTaskManagerPrivate) _enRouteManager.getTaskManager());

        // Task events reach taskPhaseChanged and operationTicketChanged through this listener.
        _taskManagerListener = new TaskManagerListener(Helpers.wrapThis(this));
        _taskManager.addListener(_taskManagerListener);

        // The handler backs the minimum-duration retry timer; stop sets it to null, after which no
        // timer gets posted.
        _handler = LibFactory.createHandler();
        _activeTriggers = new GVector<>();
        _triggersManager = _enRouteManager.getBriroto().getTriggersManager();
        _triggerListener = new TriggerListener(Helpers.wrapThis(this));
        _triggersManager.addListener(_triggerListener);

        // The cached config supplies the geofence radius and the final and completion phases for
        // all later trigger building.
        _orgConfig = _enRouteManager.getOrganization().getConfig();

        // ETA calculation runs only when the organization enables routing; otherwise
        // _etaCalculator stays null, which stop checks for.
        if(_orgConfig.isRoutingEnabled()) {
            _etaCalculator = new EtaCalculator(_session);
            _etaCalculator.start(enRouteManager);
        }

        // Registers the triggers for the session's state at start time; start reports success in
        // every case.
        initializeTriggers();
        return true;
    }

    @Override
    public void stop() {
        // The timer is cancelled before _handler is set to null, because
        // cancelBaseLocationArrivedTimer calls cancel on the handler.
        cancelBaseLocationArrivedTimer();

        if(null != _etaCalculator) {
            _etaCalculator.stop();
            _etaCalculator = null;
        }

        if(null != _taskManager) {
            _taskManager.removeListener(_taskManagerListener);
            _taskManager = null;
        }

        _taskManagerListener = null;

        _timer = null;
        _handler = null;

        // Triggers are removed while _triggersManager is still set; the manager reference itself
        // is kept and only the listener is detached.
        clearAllTriggers();
        _triggersManager.removeListener(_triggerListener);
        _triggerListener = null;

        // start does not set _session again, so after stop this instance has no session to work
        // with.
        _session = null;
        _enRouteManager = null;
    }

    /**
     * Builds the trigger set from the session's state. Without a base location it builds nothing.
     * A CREATED session that is the next one to run gets only a base-location-left trigger. A
     * STARTED session gets a base-location-arrived trigger plus destination triggers for each task
     * outside a completion phase. Other states get none.
     */
    private void initializeTriggers() {
        GPlace baseLocation = _enRouteManager.getOrganization().getBaseLocation();
        if(null == baseLocation) {
            return;
        }

        if(EnRouteConstants.SESSION_STATE_CREATED == _session.getState() && isNextSession()) {
            // Setup base location left trigger
            createAndAddGeoTrigger(createTriggername(_session.getId(), StringLookup.str("base_location_left")), baseLocation, 2);
        } else if(EnRouteConstants.SESSION_STATE_STARTED == _session.getState()) {
            // Setup base location arrived trigger
            createAndAddGeoTrigger(createTriggername(_session.getId(), StringLookup.str("base_location_arrived")), baseLocation, 1);

            GArray<GTask> tasks = _session.getTasks();
            int taskCount = tasks.length();
            for(int i = 0; i < taskCount; ++i) {
                GTask task = tasks.at(i);
                String phase = task.getPhase();
                // Tasks in the final phase or a completion phase need no destination triggers.
                if(isCompletionPhase(task.getPhase())) continue;

                // getTicket is dereferenced directly, so each remaining task is expected to have a
                // ticket; a null destination just skips that task.
                GPlace destination = task.getTicket().getDestination();
                if(null != destination) {
                    // Setup destination arrived trigger
                    if(!Helpers.safeEquals(EnRouteConstants.PHASE_PROPERTY_ARRIVED(), phase)) {
                        // The arrived trigger is added only while the task's phase is not already
                        // the arrived phase, whereas the left trigger below is added for every
                        // open task with a destination.
                        createAndAddGeoTrigger(createTriggername(task.getId(), StringLookup.str("destination_arrived")), destination, 1);
                    }

                    // Setup destination left trigger
                    createAndAddGeoTrigger(createTriggername(task.getId(), StringLookup.str("destination_left")), destination, 2);
                }
            }
        }
    }

    /**
     * Produces the prefix, a separator and the id, the shape triggerFired splits on ':' to recover
     * the kind and the id; for task 42 the second token is "42".
     */
    private String createTriggername(long id, String prefix) {
        StringBuilder builder = new StringBuilder(256);

        builder.append(prefix);
        builder.append(StringLookup.str(":"));
        builder.append(Helpers.toString(id));

        return builder.toString();
    }

    /**
     * Each trigger is centred on the place's coordinates with the organization's task geofence
     * radius, and the transition value is passed through unchanged. Adding it to _activeTriggers
     * is what lets triggerFired accept it and lets clearAllTriggers remove it later.
     */
    private void createAndAddGeoTrigger(String name, GPlace place, int transition) {
        GGeoTrigger trigger = BrirotoFactory.createGeoTrigger(
                name,
                false,
                null,
                CoreFactory.createLocation(place.getLatitude(), place.getLongitude()),
                _orgConfig.getTaskGeofenceRadius(),
                transition);

        _activeTriggers.addElement(trigger);
        _triggersManager.addLocalTrigger(trigger);
    }

    /**
     * Runs on every reset, on stop and after a successful base-location-arrived call.
     */
    private void clearAllTriggers() {
        // Remove all the triggers from the TriggersManager and from _activeTriggers
        for (GTrigger trigger: _activeTriggers) {
            _triggersManager.removeLocalTrigger(trigger);
        }

        _activeTriggers.removeAllElements();
    }

    /**
     * Rebuilding from scratch after any task phase or ticket change keeps the triggers matched to
     * the current session and task states, at the cost of re-registering unchanged ones.
     */
    private void resetTriggers() {
        clearAllTriggers();
        initializeTriggers();
    }

    protected void triggerFired(GTrigger trigger) {
        // Membership in _activeTriggers filters out any fired trigger this instance did not
        // register.
        if(!_activeTriggers.contains(trigger)) return;

        GVector<String> tokens = Helpers.split(trigger.getName(), ":");
        // A name without an id token is dropped and not re-added.
        if(tokens.size() < 2) return;

        // For base-location triggers this token is the session id; it is parsed but not used by
        // those handlers.
        long entityId = Helpers.toLong(tokens.elementAt(1));

        boolean fired = false;

        if(Helpers.safeEquals(tokens.elementAt(0), StringLookup.str("base_location_left"))) {
            fired = handleBaseLocationLeft();
        } else if(Helpers.safeEquals(tokens.elementAt(0), StringLookup.str("base_location_arrived"))) {
            fired = handleBaseLocationArrived();
        } else if(Helpers.safeEquals(tokens.elementAt(0), StringLookup.str("destination_left"))) {
            fired = handleDestinationLeft(entityId);
        } else if(Helpers.safeEquals(tokens.elementAt(0), StringLookup.str("destination_arrived"))) {
            fired = handleDestinationArrived(entityId);
        }

        // Not handled, add the trigger again
        if (!fired) {
            // When the handler declines, for example a destination-left trigger whose task is no
            // longer STARTED, a new trigger with the same name, coordinates and transition is
            // registered so the event can fire again. The cast holds because only
            // createAndAddGeoTrigger adds to _activeTriggers.
            GGeoTrigger geoTrigger = (GGeoTrigger) trigger;
            GPlace place = BrirotoFactory.createPlace(geoTrigger.getRegion().getLatitude(), geoTrigger.getRegion().getLongitude(), null);
            createAndAddGeoTrigger(geoTrigger.getName(), place, geoTrigger.getTransition());
        }
    }

    /**
     * Tasks are matched by identity within the session's current list, and a task not in it
     * returns early without touching triggers. A change on a task before the active one leaves the
     * index alone. A change on a later task makes it active: with active index 1, a phase change
     * on task 3 moves the index to 3 and reports both the new task and its phase.
     */
    protected void taskPhaseChanged(GTask task, String phase) {
        int indexOfTask = indexOfTask(_session.getTasks(), task);

        if(-1 == indexOfTask) return;

        if(indexOfTask == _activeTaskIndex) {
            this.activeTaskPhaseChanged(phase);
        } else if(indexOfTask > _activeTaskIndex) {
            this.activeTaskChanged(indexOfTask);
            this.activeTaskPhaseChanged(phase);
        }

        resetTriggers();
    }

    /**
     * Sets the index first, then reports the task found at that index to the session manager.
     */
    protected void activeTaskChanged(int index) {
        _activeTaskIndex = index;
        spreadActiveTaskChanged(_session.getTasks().at(_activeTaskIndex));
    }

    protected void activeTaskPhaseChanged(String phase) {
        // Only the active task is passed on; the phase argument is not forwarded.
        spreadActiveTaskPhaseChanged(_session.getTasks().at(_activeTaskIndex));
    }

    protected void operationTicketChanged(GOperation operation) {
        // Any operation ticket change rebuilds all triggers, since destinations are read from task
        // tickets.
        resetTriggers();
    }

    /**
     * Compares references, not equals, so a different object describing the same task is not
     * found; -1 means absent.
     */
    protected int indexOfTask(GArray<GTask> tasks, GTask search) {
        int count = tasks.length();
        for(int i = 0; i < count; ++i) {
            if(tasks.at(i) == search) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A phase counts as complete if it matches the organization's final phase or any listed
     * completion phase.
     */
    protected boolean isCompletionPhase(String phase) {
        // Check the final state
        if(Helpers.safeEquals(_orgConfig.getFinalPhase(), phase)) {
            return true;
        }

        // Check the completion phases
        for(String completionPhase : _orgConfig.getCompletionPhases()) {
            if(completionPhase.equals(phase)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The next session is the first CREATED session in the session manager's order. This session
     * qualifies only if it is that exact object, and the result is false when no session is
     * CREATED.
     */
    private boolean isNextSession() {
        // Get all the sessions
        GArray<GSession> sessions = _enRouteManager.getSessionManager().getSessions();

        // See if _session is the first session in state 1
        int count = sessions.length();
        for(int i = 0; i < count; ++i) {
            GSession session = sessions.at(i);

            if(EnRouteConstants.SESSION_STATE_CREATED == session.getState()) {
                return _session == session;
            }
        }

        return false;
    }

    private boolean handleBaseLocationLeft() {
        // Checked again at fire time because another session may have become next since the
        // trigger was created; returning false makes triggerFired re-register the trigger.
        if(!isNextSession()) {
            return false;
        }

        _enRouteManager.getRequestManager().invokeCall(new BaseLocationLeftCall(_session, new BaseLocationLeftTask(Helpers.wrapThis(this))));

        return true;
    }

    private boolean handleBaseLocationArrived() {
        // Is the session in state 3?
        if(_session.getState() != EnRouteConstants.SESSION_STATE_STARTED) {
            return false;
        }

        // Has the session lasted the minimum duration?
        GOrgConfig config = _enRouteManager.getOrganization().getConfig();
        long minimumDuration = config.getMinimumSessionDuration();

        // A negative minimum skips the duration check.
        if(0L <= minimumDuration) {
            // Example: a minimum of 600000 and 540000 elapsed since start give a timer of 600000 -
            // 540000 + 5000 = 65000, so the rerun lands past the minimum. Returning true keeps
            // triggerFired from re-adding the trigger; the timer reruns this method instead.
            long currentDuration = Concurrent.getTime() - _session.getStartTime();
            if(currentDuration < minimumDuration) {
                // Restart the timer
                startBaseLocationArrivedTimer(minimumDuration - currentDuration + 5000);
                return true;
            }
        }

        // Reaching here means the minimum is met, so any pending retry is dropped and cannot send
        // a second arrival call.
        cancelBaseLocationArrivedTimer();

        _enRouteManager.getRequestManager().invokeCall(new BaseLocationArrivedCall(_session, new BaseLocationArrivedTask(Helpers.wrapThis(this))));

        return true;
    }

    /**
     * Leaving is reported only for a known task in the STARTED task state; an unknown id or any
     * other state returns false, so the trigger is re-registered.
     */
    private boolean handleDestinationLeft(long taskId) {
        // Search for the task
        GTask task = _enRouteManager.getTaskManager().findTaskById(taskId);

        // Found the task and is it in state 3?
        if((null == task) || (EnRouteConstants.TASK_STATE_STARTED != task.getState())) {
            return false;
        }

        _enRouteManager.getRequestManager().invokeCall(new DestinationLeftCall(task, new DestinationLeftTask(Helpers.wrapThis(this))));

        return true;
    }

    /**
     * Arrival checks the session state rather than the task state, so it is sent for any known
     * task while the session is STARTED.
     */
    private boolean handleDestinationArrived(long taskId) {
        // Search for the task
        GTask task = _enRouteManager.getTaskManager().findTaskById(taskId);

        if(null == task) {
            return false;
        }

        // Is the session in state 3?
        if(_session.getState() != EnRouteConstants.SESSION_STATE_STARTED) {
            return false;
        }

        _enRouteManager.getRequestManager().invokeCall(new DestinationArrivedCall(task, new DestinationArrivedTask(Helpers.wrapThis(this))));

        return true;
    }

    /**
     * Replaces any pending timer so at most one is scheduled; after stop the handler is null and
     * the timer object is created but never posted.
     */
    private void startBaseLocationArrivedTimer(long expirationTime) {
        cancelBaseLocationArrivedTimer();

        _timer = new BaseLocationArrivedTimer(Helpers.wrapThis(this));

        if(null != _handler) {
            _handler.postDelayed(_timer, expirationTime);
        }
    }

    /**
     * cancel goes through _handler, so this must run before _handler is cleared, as stop does.
     */
    private void cancelBaseLocationArrivedTimer() {
        if(null != _timer) {
            _handler.cancel(_timer);
            _timer = null;
        }
    }

    // Methods for GEnRoute Private API
    public void spreadActiveTaskChanged(GTask task) {
        // Reports the new active task for this session through the private session manager
        // interface.
        GSessionManagerPrivate sessionManager = (GSessionManagerPrivate) _enRouteManager.getSessionManager();
        sessionManager.sessionActiveTaskChanged(_session, task);
    }

    public void spreadActiveTaskPhaseChanged(GTask task) {
        GSessionManagerPrivate sessionManager = (GSessionManagerPrivate) _enRouteManager.getSessionManager();
        sessionManager.sessionActiveTaskPhaseChanged(_session, task);
    }

    private void baseLocationLeftComplete() {
        _enRouteManager.getSessionManager().refresh();
    }

    private void baseLocationLeftFailed() {
    }

    /**
     * Clears the triggers first, so no further base or destination events are handled for a
     * session that has come back to base.
     */
    private void baseLocationArrivedComplete() {
        clearAllTriggers();

        // retrieve any new info about the session
        _enRouteManager.getSessionManager().refresh();
    }

    private void baseLocationArrivedFailed() {
    }

    private void destinationLeftComplete(GTask task) {
        _enRouteManager.getSessionManager().refresh();
    }

    private void destinationLeftFailed() {
    }

    private void destinationArrivedComplete(GTask task) {
        _enRouteManager.getSessionManager().refresh();
    }

    private void destinationArrivedFailed() {
    }

    protected SessionFlowManager() {
    }

    /**
     * Routes a call's outcome back to the owning manager; this class and DestinationLeftTask cast
     * the call's subject to a task.
     */
    private class DestinationArrivedTask extends ApiCall.ApiListenerBase {
        public DestinationArrivedTask(SessionFlowManager manager) {
            _sessionFlowManager = manager;
        }

        @Override
        public void complete(Object subject, Object result) {
            GTask task = (GTask) subject;
            _sessionFlowManager.destinationArrivedComplete(task);
        }

        @Override
        public void failed(String reason) {
            _sessionFlowManager.destinationArrivedFailed();
        }

        private SessionFlowManager _sessionFlowManager;
    }

    private class DestinationLeftTask extends ApiCall.ApiListenerBase {
        public DestinationLeftTask(SessionFlowManager manager) {
            _sessionFlowManager = manager;
        }

        @Override
        public void complete(Object subject, Object result) {
            GTask task = (GTask) subject;
            _sessionFlowManager.destinationLeftComplete(task);
        }

        @Override
        public void failed(String reason) {
            _sessionFlowManager.destinationLeftFailed();
        }

        private SessionFlowManager _sessionFlowManager;
    }

    private class BaseLocationArrivedTask extends ApiCall.ApiListenerBase {
        public BaseLocationArrivedTask(SessionFlowManager manager) {
            _sessionFlowManager = manager;
        }

        @Override
        public void complete(Object subject, Object result) {
            _sessionFlowManager.baseLocationArrivedComplete();
        }

        @Override
        public void failed(String reason) {
            _sessionFlowManager.baseLocationArrivedFailed();
        }

        private SessionFlowManager _sessionFlowManager;
    }

    private class BaseLocationLeftTask extends ApiCall.ApiListenerBase {
        public BaseLocationLeftTask(SessionFlowManager manager) {
            _sessionFlowManager = manager;
        }

        @Override
        public void complete(Object subject, Object result) {
            _sessionFlowManager.baseLocationLeftComplete();
        }

        @Override
        public void failed(String reason) {
            _sessionFlowManager.baseLocationLeftFailed();
        }

        private SessionFlowManager _sessionFlowManager;
    }

    // Internal implementation
    private static class TaskManagerListener implements GListener {
        /**
         * Static, so it reaches the manager only through the reference passed in, which start
         * supplies wrapped by Helpers.wrapThis.
         */
        public TaskManagerListener(SessionFlowManager manager) {
            _sessionFlowManager = manager;
        }

        @Override
        public void eventsOccurred(GSource source, int eventType, int eventSubtype, Object subject, Object extra) {
            // Subtypes are bit flags tested separately, so one event carrying both flags runs both
            // handlers; the ticket in extra is read, but only the operation is passed on.
            if(EnRouteEvents.LISTENER_TASKS == eventType) {
                if(0 != (EnRouteEvents.TASKS_TASK_PHASE_CHANGED & eventSubtype)) {
                    GTask task = (GTask) subject;
                    String phase = (String) extra;

                    _sessionFlowManager.taskPhaseChanged(task, phase);
                }

                if(0 != (EnRouteEvents.TASKS_OPERATION_TICKET_CHANGED & eventSubtype)) {
                    GOperation operation = (GOperation) subject;
                    GTicket ticket = (GTicket) extra;

                    _sessionFlowManager.operationTicketChanged(operation);
                }
            }
        }

        private SessionFlowManager _sessionFlowManager;
    }

    private class TriggerListener extends EventListenerBase {
        public TriggerListener(SessionFlowManager manager) {
            _sessionFlowManager = manager;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int eventType, int eventSubtype, Object subject) {
            // Forwards only events matching one event type and subtype flag, treating the subject
            // as the fired trigger.
            if(15 == eventType) {
                if(0 != (4 & eventSubtype)) {
                    GTrigger trigger = (GTrigger) subject;

                    _sessionFlowManager.triggerFired(trigger);
                }
            }
        }

        private SessionFlowManager _sessionFlowManager;
    }

    // Base location arrived logic
    private static class BaseLocationArrivedTimer implements Runnable {
        private SessionFlowManager _sessionFlowManager;

        public BaseLocationArrivedTimer(SessionFlowManager manager) {
            _sessionFlowManager = manager;
        }

        @Override
        public void run() {
            // Reruns the full arrival check: if the session is no longer STARTED nothing is sent,
            // and if the minimum still isn't met another timer is scheduled.
            _sessionFlowManager.handleBaseLocationArrived();
        }
    }

    /**
     * Triggers registered by this instance; the list scopes triggerFired and is what
     * clearAllTriggers removes.
     */
    protected GVector<GTrigger> _activeTriggers;
    protected GTriggersManager _triggersManager;
    protected GEventListener _triggerListener;
    protected GTaskManagerPrivate _taskManager;
    protected GListener _taskManagerListener;
    protected GEnRouteManagerPrivate _enRouteManager;
    protected EtaCalculator _etaCalculator;
    protected GSession _session;
    /**
     * Index into the session's task list, starting at the first task.
     */
    protected int _activeTaskIndex = 0;
    protected GOrgConfig _orgConfig;

    /**
     * Created in start and cleared in stop; a null handler keeps timers from being posted.
     */
    private GHandler _handler;
    /**
     * The pending retry runnable, or null when none is scheduled.
     */
    private Runnable _timer;
}
