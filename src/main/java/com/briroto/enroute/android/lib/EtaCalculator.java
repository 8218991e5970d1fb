package com.briroto.enroute.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GDirectionsManagerPrivate;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteEvents;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;

import java.util.Enumeration;

/**
 * Calculates and distributes ETAs for en-route tasks in a session
 */
class EtaCalculator implements GEventListener
{
    /**
     * Starts with no active task and no known active ETA; the base-return task is only built later
     * in start().
     */
    public EtaCalculator(GSession session)
    {
        _session = session;
        _tasks = (GVector<GTask>) _session.getTasks();
        _taskLengths = new GHashtable<GTask, Long>();
        _directionRequests = new GHashtable<GDirections, GTask>();
        _waitingForLocation = false;
        // -2 is the "no active task" value, so the first call to setActiveTaskIndex with any real
        // index, including -1, gets past the unchanged-index check.
        _activeIndex = -2;
        // -1 marks "active ETA not yet known". directionsFetched only chains later ETAs once this
        // is >= 0.
        _lastActiveEta = -1;
        // Six minutes
        _stopoverTime = 360000L;
        // One minute
        _etaQueryPeriod = 60000L;
    }

    private void setEnabled(boolean enabled)
    {
        if (enabled == _enabled)
        {
        }
    }

    /**
     * Must be called before setActiveTaskIndex, because the handler, Briroto object and return
     * task are only set here.
     */
    public void start(GEnRouteManager enRouteManager)
    {
        // Initialize members
        _enRouteManager = (GEnRouteManagerPrivate) enRouteManager;
        _briroto = _enRouteManager.getBriroto();
        _handler = LibFactory.createHandler();

        // Listen for task changes
        _taskManagerListener = new TaskManagerListener(Helpers.wrapThis(this));
        _enRouteManager.getTaskManager().addListener(_taskManagerListener);
        _sessionManagerListener = new SessionManagerListener(Helpers.wrapThis(this));
        _enRouteManager.getSessionManager().addListener(_sessionManagerListener);

        // Initialize timings and return location from organization
        GOrganization org = _enRouteManager.getOrganization();
        if (null != org)
        {
            // Organization config replaces the defaults from the constructor. Without an
            // organization, the 6-minute stopover and 1-minute query period stay.
            _etaQueryPeriod = org.getConfig().getEtaQueryPeriod();
            _stopoverTime = org.getConfig().getStopDuration();
            GPlace basePlace = org.getBaseLocation();
            if (null != basePlace)
            {
                // The return task is built from a primitive holding only a destination with lat,
                // lng and name. It exists only when both an organization and a base location are
                // present.
                GPrimitive primitive = CoreFactory.createPrimitive(2);
                GPrimitive destPrimitive = CoreFactory.createPrimitive(2);
                destPrimitive.put(StringLookup.str("lat"), basePlace.getLatitude());
                destPrimitive.put(StringLookup.str("lng"), basePlace.getLongitude());
                destPrimitive.put(StringLookup.str("name"), basePlace.getName());
                primitive.put(StringLookup.str("destination"), destPrimitive);
                _returnTask = new Task(primitive);
            }
        }
    }

    /**
     * The timer is cancelled and callbacks dropped before the fields are nulled, since both steps
     * use _handler and _directionRequests.
     */
    public void stop()
    {
        // Cancel ongoing queries
        cancelActiveTaskTimer();
        abortCallbacks();

        // Remove listeners
        if (_waitingForLocation)
        {
            _waitingForLocation = false;
            _enRouteManager.getBriroto().removeListener(Helpers.wrapThis(this));
        }
        _enRouteManager.getTaskManager().removeListener(_taskManagerListener);
        _taskManagerListener = null;
        _enRouteManager.getSessionManager().removeListener(_sessionManagerListener);
        _sessionManagerListener = null;

        // Resets
        _timer = null;
        _handler = null;
        _tasks = null;
        _taskLengths.clear();
        _taskLengths = null;
        _directionRequests.clear();
        _directionRequests = null;
        _returnTask = null;
        _activeTask = null;
        _session = null;
        _enRouteManager = null;
        _briroto = null;
    }

    /**
     * Only chains from an active ETA already received. Later tasks' ETAs are rebuilt from stored
     * leg lengths without new direction queries.
     */
    public void ticketsChanged()
    {
        // If ETA for active task was previously queried, go ahead and recalculate ETAs
        if (_lastActiveEta > 0)
        {
            recalculateLaterEtas(_lastActiveEta);
        }
    }

    /**
     * Indexes from 0 to length-1 are tasks, -1 is the return to base, and -2 or anything past the
     * end clears pending work.
     */
    public void setActiveTaskIndex(int activeTaskIndex)
    {
        // -2 means no active task
        if (activeTaskIndex == -2 || activeTaskIndex >= _tasks.length())
        {
            // Clears pending work but leaves _activeIndex and _activeTask as they were.
            cancelActiveTaskTimer();
            abortCallbacks();
            _taskLengths.clear();
            return;
        }

        // Check if active changed
        if (_activeIndex == activeTaskIndex)
        {
            // Repeated notifications for the same index neither reissue requests nor restart the
            // timer.
            return;
        }
        _activeIndex = activeTaskIndex;
        // A new active task invalidates the old base ETA, so late results for other legs are
        // stored but not chained until the new active ETA arrives.
        _lastActiveEta = -1;

        // -1 means returning to base
        if (activeTaskIndex == -1)
        {
            if (null == _returnTask)
            {
                cancelActiveTaskTimer();
                abortCallbacks();
                return;
            }
            // Set active task
            _activeTask = _returnTask;
        }
        else
        {
            // Set active task
            _activeTask = _tasks.at(activeTaskIndex);

            // Queue up the ETA calculation requests for all tasks starting from the current task to the end of task list
            int tasksLength = _tasks.length();
            // The first leg runs from the user's location. Each later leg runs from the previous
            // task's destination.
            GLatLng origin = null;
            GTask task;
            for (int i = _activeIndex; i < tasksLength; ++i)
            {
                task = _tasks.at(i);

                // Try to fetch user's location as starting point
                if (origin == null)
                {
                    // Origin is null only for the first leg, or after a task with no destination.
                    // Then the user's location is tried again.
                    origin = _enRouteManager.getBriroto().getUserManager().getSelf().getLocation();
                    if (origin == null)
                    {
                        // If user's location isn't available, wait until it's loaded
                        waitForLocation();
                    }
                }

                // Get destination for this task
                GPlace dest = task.getTicket().getDestination();

                // Queue up the ETA calculation request
                queryEta(task, origin, dest);

                // Mark task as origin for next task
                origin = dest;
            }

            // Queue up ETA calculation for return to base task if it exists
            if (null != _returnTask)
            {
                // The return leg starts where the last task's leg ended.
                queryEta(_returnTask, origin, _returnTask.getTicket().getDestination());
            }
        }

        // Query active
        queryActiveTaskEta();

        // Start timer for querying accurate ETAs for the active items
        startActiveTaskTimer();
    }

    /**
     * Returns quietly when there is no location or ticket. The periodic timer tries again after
     * _etaQueryPeriod.
     */
    private void queryActiveTaskEta()
    {
        // Check that Briroto is available and location known
        GBriroto briroto = _enRouteManager.getBriroto();
        if (briroto == null)
        {
            return;
        }
        GLocation location = briroto.getUserManager().getSelf().getLocation();
        if (location == null)
        {
            return;
        }

        // Check for active task and its destination
        GTask task = _activeTask;
        GTicket ticket = task.getTicket();
        if (ticket == null)
        {
            return;
        }
        GPlace place = ticket.getDestination();
        queryEta(task, location, place);
    }

    private void queryEta(GTask task, GLatLng destination1, GLatLng destination2)
    {
        // Request directions between both points
        if (task == null || destination1 == null || destination2 == null)
        {
            return;
        }
        // Each request is mapped to its task so the result can be matched when it arrives in
        // eventsOccurred.
        GDirections request = ((GDirectionsManagerPrivate)_briroto.getDirectionsManager()).queryDirections(destination1, destination2, 0);
        if (request != null)
        {
            // Listen for the result and remember which task it belongs to
            request.addListener(Helpers.wrapThis(this));
            _directionRequests.put(request, task);
        }
    }

    /**
     * For the active task, eta is the time from the user's location. For any other task, it is the
     * leg length from the previous stop and is kept in _taskLengths.
     */
    private void directionsFetched(GTask task, long eta, GTrack track)
    {
        // Clamp negative ETA
        if (0 > eta)
        {
            // Clamped so a negative leg cannot pull later ETAs earlier than the stop before them.
            eta = 0;
        }

        // Calculate ETA for the task
        if (task == _activeTask)
        {
            activeEtaCalculated(eta);
        }
        else
        {
            // Always store the length
            _taskLengths.put(task, eta);

            // If the active ETA was already calculated, calculate the ETA for this task
            if (_lastActiveEta >= 0)
            {
                // Recalc everything after active
                recalculateLaterEtas(_lastActiveEta);
            }
        }
    }

    /**
     * Index -1 (return to base) passes this check, since -1 is below any length.
     */
    private void activeEtaCalculated(long eta)
    {
        // Check that active index points to an actual index here
        if (_activeIndex >= _tasks.length())
        {
            return;
        }

        // Keep track of this ETA, update ticket and re-calculate ETAs for following tasks as well
        _lastActiveEta = eta;
        updateTaskEta(_activeTask, eta);
        recalculateLaterEtas(eta);
    }

    /**
     * Each following ETA is the previous ETA plus one stopover plus that task's leg. For example,
     * with active ETA 600000, stopover 360000 and leg 900000, the next task gets 1860000.
     */
    private void recalculateLaterEtas(long earlierEta)
    {
        // Go through the waypoint ETAs and update ones that can be updated
        GTask task;
        long newEta, length;
        int tasksLength = _tasks.length();
        for (int i = _activeIndex + 1; i < tasksLength; ++i)
        {
            // Get task and previous eta
            task = _tasks.at(i);

            // Check if we have length for the waypoint we're about to process. If we do not
            // have length, there's no reason to continue, as the rest of the values would be invalid too.
            Object data = _taskLengths.get(task);
            if (data == null)
            {
                // Later tasks and the return to base are left unchanged rather than given an ETA
                // built on a missing leg.
                return;
            }
            // Calculate this task's ETA
            length = (Long)data;
            newEta = earlierEta + _stopoverTime + length;
            // Update the ETA of this task
            updateTaskEta(task, newEta);
            earlierEta = newEta;
        }

        // Update ETA for return to base task if one exists
        if (null != _returnTask && _activeTask != _returnTask)
        {
            // Skipped when the return task is itself active, because its ETA then comes from
            // activeEtaCalculated.
            task = _returnTask;
            Object data = _taskLengths.get(task);
            if (null != data)
            {
                length = (Long)data;
                newEta = earlierEta + _stopoverTime + length;
                updateTaskEta(_returnTask, newEta);
            }
        }
    }

    private void updateTaskEta(GTask task, long eta)
    {
        // Get operation and ticket
        GSession session;
        GOperation operation;

        // Check for return to base task
        if (task == _returnTask && null != (session = _session))
        {
            // The return task has no operation of its own, so its ETA goes on the session
            // operation's ticket.
            operation = session.getOperation();
        }
        else
        {
            operation = task.getOperation();
        }
        if (operation == null)
        {
            return;
        }

        GTicket ticket = operation.getTicket();
        if (ticket == null)
        {
            return;
        }

        // Update ticket ETA
        ticket.updateEta(eta);

        // Invoke posting mechanisms
        GBrirotoPrivate brirotoPrivate = (GBrirotoPrivate)_enRouteManager.getBriroto();
        // A post is triggered after every single ETA update.
        brirotoPrivate.getServerPost().doPost();
    }

    /**
     * Listeners are removed so results of abandoned requests never reach eventsOccurred. Clearing
     * the map also makes any such result unmatched.
     */
    private void abortCallbacks()
    {
        // Remove directions request listeners
        Enumeration<GDirections> e = _directionRequests.keys();
        while (e.hasMoreElements())
        {
            e.nextElement().removeListener(Helpers.wrapThis(this));
        }

        // Clear the list of ongoing direction requests
        _directionRequests.clear();
    }

    /**
     * Cancelling first keeps at most one timer posted on the handler.
     */
    private void startActiveTaskTimer()
    {
        // Cancel existing timer if any
        cancelActiveTaskTimer();

        // Start timer for querying accurate ETAs for the active items
        _timer = new DirectionsTimer(Helpers.wrapThis(this));
        scheduleActiveTaskTimer();
    }

    private void scheduleActiveTaskTimer()
    {
        // Schedule timer to fire when the next query window opens up
        if (_handler != null)
        {
            _handler.postDelayed(_timer, _etaQueryPeriod);
        }
    }

    private void cancelActiveTaskTimer()
    {
        if (null != _timer)
        {
            _handler.cancel(_timer);
            _timer = null;
        }
    }

    /**
     * Rescheduling before querying keeps the timer repeating every _etaQueryPeriod while a task is
     * active.
     */
    private void activeTaskTimerFired()
    {
        scheduleActiveTaskTimer();
        queryActiveTaskEta();
    }

    private void waitForLocation()
    {
        // The flag stops the same listener being added to Briroto more than once while several
        // legs lack an origin.
        if (!_waitingForLocation)
        {
            // Start listening
            _waitingForLocation = true;
            _enRouteManager.getBriroto().addListener(Helpers.wrapThis(this));
        }
    }

    /**
     * Restarting the timer makes the next periodic query count from the moment the location
     * arrived.
     */
    private void locationAcquired()
    {
        // Stop waiting
        _waitingForLocation = false;

        // Launch calculation
        cancelActiveTaskTimer();
        queryActiveTaskEta();
        startActiveTaskTimer();

        // Stop listening for location
        _enRouteManager.getBriroto().removeListener(Helpers.wrapThis(this));
    }


    private void operationTicketChanged(GOperation source, GTicket ticket)
    {
        // Get task associated with the source operation
        GTask task = _enRouteManager.getTaskManagerPrivate().findTaskById(source.getTaskId());
        // Operations whose task is not known to the task manager are ignored.
        if (task == null)
        {
            return;
        }

        // If this task is associated with this session, recalculate the ETAs
        if (_tasks.contains(task))
        {
            ticketsChanged();
        }
    }

    private void sessionActiveTaskChanged(GSession source, GTask activeTask)
    {
        // Set active task if it's owned by this session
        GSession session = _session;
        // Events for other sessions are ignored. The index is read from the session rather than
        // from the activeTask argument.
        if (source == session)
        {
            setActiveTaskIndex(session.getActiveTaskIndex());
        }
    }

    @Override
    public void eventsOccurred(GBriroto subject, int type, int flags, Object extra)
    {
        if (1 == type)
        {
            // User location became available
            if ((flags & 0x100) != 0)
            {
                locationAcquired();
            }
        }
        else if (19 == type)
        {
            // Directions request finished
            if ((flags & 3) != 0)
            {
                // Check if this request is being waited for
                GDirections directions = (GDirections)extra;
                // The listener is dropped before lookup so each request is handled once. Requests
                // no longer in the map are ignored.
                directions.removeListener(Helpers.wrapThis(this));
                GTask task = _directionRequests.get(directions);
                if (task != null)
                {
                    // Pass response for parsing and remove active directions request
                    directionsFetched(task, directions.getEta(), directions.getTrack());
                    // The entry is removed only after handling, so abortCallbacks can still reach
                    // a request that is in flight.
                    _directionRequests.remove(directions);
                }
            }
        }
    }

    private static class TaskManagerListener implements GListener
    {
        public TaskManagerListener(EtaCalculator etaCalculator)
        {
            _etaCalculator = etaCalculator;
        }

        /**
         * The casts assume extra1 is the operation and extra2 its ticket for this event type.
         */
        @Override
        public void eventsOccurred(GSource subject, int type, int flags, Object extra1, Object extra2)
        {
            // Operation ticket changed
            if (EnRouteEvents.LISTENER_TASKS == type && ((flags & EnRouteEvents.TASKS_OPERATION_TICKET_CHANGED) != 0))
            {
                GOperation source = (GOperation)extra1;
                GTicket ticket = (GTicket)extra2;
                _etaCalculator.operationTicketChanged(source, ticket);
            }
        }

        private EtaCalculator _etaCalculator;
    }

    private class SessionManagerListener implements GListener
    {
        public SessionManagerListener(EtaCalculator etaCalculator)
        {
            _etaCalculator = etaCalculator;
        }

        /**
         * The casts assume extra1 is the session and extra2 its new active task for this event
         * type.
         */
        @Override
        public void eventsOccurred(GSource subject, int type, int flags, Object extra1, Object extra2)
        {
            // Session active task changed
            if (EnRouteEvents.LISTENER_SESSIONS == type && ((flags & EnRouteEvents.SESSIONS_SESSION_ACTIVE_TASK_CHANGED) != 0))
            {
                GSession source = (GSession)extra1;
                GTask activeTask = (GTask)extra2;
                _etaCalculator.sessionActiveTaskChanged(source, activeTask);
            }
        }

        private EtaCalculator _etaCalculator;
    }

    /**
     * Posted on _handler and run after each _etaQueryPeriod. It only forwards to
     * activeTaskTimerFired.
     */
    private static class DirectionsTimer implements Runnable
    {
        public DirectionsTimer(EtaCalculator etaCalculator)
        {
            _etaCalculator = etaCalculator;
        }

        @Override
        public void run()
        {
            _etaCalculator.activeTaskTimerFired();
        }

        private EtaCalculator _etaCalculator;
    }

    /// Handler to post time-out events to
    private GHandler            _handler;

    /// Enroute manager
    private GEnRouteManagerPrivate   _enRouteManager;

    /// Session to calculate ETAs for
    private GSession            _session;

    /// Briroto object
    private GBriroto   			_briroto;

    /// Return to base task
    private GTask               _returnTask;

    /// Session task vector
    private GVector<GTask>      _tasks;

    /// Task listener that listens for changes affecting ETAs
    private GListener           _taskManagerListener;

    /// Session listener that listens for changes affecting ETAs
    private GListener           _sessionManagerListener;

    /// Length of each task. Updated each time a task is processed
    private GHashtable<GTask, Long>   _taskLengths;

    /// Index of the active task
    private int                 _activeIndex;

    /// Pointer to active task
    private GTask               _activeTask;

    /// Indicates last ETA calculated for the active task
    private long 				_lastActiveEta;

    /// Timer for querying accurate ETAs for the active item
    private Runnable            _timer;

    /// Time between waypoints to calculate for ETAs
    private long                _stopoverTime;

    /// Amount of time between queries of new ETAs
    private long                _etaQueryPeriod;

    /// Currently active directions requests for calculating distance to next stop
    private GHashtable<GDirections, GTask> _directionRequests;

    /// Boolean flag indicating waiting for user's location to resolve
    private boolean             _waitingForLocation;

    /// Enabled flag
    private boolean             _enabled;
}
