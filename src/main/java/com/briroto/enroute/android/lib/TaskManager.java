/*
 * Keeps the agent's in-memory list of tasks and their operations, filled from server task-list
 * loads. It drives task start, phase changes, metadata updates and operation completion through
 * request-manager calls, whose listener classes call back into the *Handler methods. After each
 * change to _tasks, _tasksIndex is rebuilt, because id lookups go through that index. Most changes
 * end by firing a task-group event through the shared CommonSource. start() must run first: it
 * builds the comparators and the card-message listener and sets the started flag the other methods
 * check; stop() releases them and nulls the collections.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardManager;
import com.briroto.android.api.GCardMessages;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.EnRouteEvents;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;
import com.briroto.enroute.android.api.GTaskManager;

import java.util.Comparator;
import java.util.Enumeration;

class TaskManager implements GTaskManagerPrivate
{
	/**
	 * The manager begins stopped. The collections and the event source exist from construction,
	 * but the comparators and the card-message listener are created only by start().
	 */
	public TaskManager(GEnRouteManager enrouteManager)
	{
		_enRouteManager = (GEnRouteManagerPrivate)enrouteManager;
		_commonSource = new CommonSource(StringLookup.str("TaskManager"), _enRouteManager.getHandler());
		_tasks = new GVector<GTask>();
		_tasksIndex = new GHashtable<Long, GTask>();
		_started = false;
		_refreshing = false;
		_refreshAgain = false;
	}

	@Override
	public boolean start()
	{
		_taskComparator = new TaskComparator();

		// Phase-to-rank table used by OperationComparator: PRE ranks 1 through FEEDBACK 5, so a
		// higher number means a later phase.
		GPrimitive ordering = CoreFactory.createPrimitive(2);
		ordering.put(EnRouteConstants.PHASE_PROPERTY_PRE(), 1L);
		ordering.put(EnRouteConstants.PHASE_PROPERTY_ETA(), 2L);
		ordering.put(EnRouteConstants.PHASE_PROPERTY_LIVE(), 3L);
		ordering.put(EnRouteConstants.PHASE_PROPERTY_ARRIVED(), 4L);
		ordering.put(EnRouteConstants.PHASE_PROPERTY_FEEDBACK(), 5L);
		_operationComparator = new OperationComparator(Helpers.wrapThis(this), ordering);

		_started = true;

		// Created after _started is set. replaceTasks and mergeInTasks register every task with
		// this listener, so they rely on start() having run.
		_tasksCardMessagesListener = new CardMessagesListener(_enRouteManager);

		return true;
	}

	@Override
	public void stop()
	{
		// Free any additional resources that have been allocated.
		if(_tasksCardMessagesListener != null)
		{
			_tasksCardMessagesListener.stop();
			_tasksCardMessagesListener = null;
		}
		// The collections are nulled rather than just emptied, so getTasks returns null after
		// stop, and the methods guarded by isStarted return early until start() runs again.
		_tasks.removeAllElements();
		_tasks = null;
		_tasksIndex.clear();
		_tasksIndex = null;
		_started = false;
		_operationComparator = null;
		_taskComparator = null;
		_enRouteManager = null;
		_commonSource = null;
	}

	@Override
	public void refresh()
	{
		if(false == isStarted())
		{
			Helpers.log(3, Helpers.staticString("TaskManager refresh() failed: TaskManager not started"));
			return;
		}

		// A refresh already in flight is not duplicated. The request is remembered in
		// _refreshAgain, and agentTasksLoadCompleted runs one more refresh when the current load
		// ends, however many calls arrived meanwhile.
		if(_refreshing)
		{
			_refreshAgain = true;
			return;
		}
		_refreshing = true;

		//  Refresh the Briroto account
		_enRouteManager.refreshBriroto();

		//  Load tasks for the account
		loadTasks();
	}

	@Override
	public GArray<GTask> getTasks()
	{
		// Returns the live field itself, so callers see later merges; it is null after stop().
		return _tasks;
	}

	@Override
	public GArray<GTask> getPendingTasks()
	{
		if(false == isStarted())
		{
			return null;
		}

		// Pending means no operation attached yet; the result is a new list sorted by due time,
		// earliest first.
		GVector<GTask> list = new GVector<GTask>();
		if(_tasks != null)
		{
			for(GTask task : _tasks)
			{
				if(null == task.getOperation())
				{
					list.addElement(task);
				}
			}
		}
		list.sort(_taskComparator);
		return list;
	}

	@Override
	public GArray<GOperation> getActiveOperations()
	{
		if(false == isStarted())
		{
			return null;
		}

		GVector<GOperation> list = new GVector<GOperation>();
		if(null == _tasks)
		{
			return list;
		}

		for(GTask task : _tasks)
		{
			GOperation operation = task.getOperation();
			// Completed operations are skipped. Of the rest, only those with a ticket whose state
			// has any bit of mask 0x12 set are kept, then ordered by task phase, latest phase
			// first.
			if(operation == null || EnRouteConstants.OPERATION_STATE_COMPLETE == operation.getState())
			{
				continue;
			}

			GTicket ticket = operation.getTicket();
			if(ticket != null)
			{
				int ticketState = ticket.getState();
				if((ticketState & 0x12) != 0)
				{
					list.addElement(operation);
				}
			}

		}
		list.sort(_operationComparator);
		return list;
	}

	@Override
	public GTask findTaskById(long id)
	{
		return findTaskById(Long.valueOf(id));
	}

	@Override
	public GOperation findOperationByTicket(GTicket ticket)
	{
		if(ticket == null)
		{
			return null;
		}

		// Tickets are matched by reference, not by contents, and the first matching operation is
		// returned.
		for(GTask task : _tasks)
		{
			GOperation operation = task.getOperation();
			if(operation == null)
			{
				continue;
			}
			if(ticket == operation.getTicket())
			{
				return operation;
			}
		}
		return null;
	}

	@Override
	public boolean startTask(GTask task)
	{
		boolean started = isStarted();
		if(started == true && (_enRouteManager.getOrganization() != null))
		{
			// The duration comes from the organization's configured default, cast to int.
			return startTask(task, (int)_enRouteManager.getOrganization().getConfig().getDefaultDuration());
		}

		Helpers.log(3, Helpers.staticString("TaskManager startTask() failed: TaskManager not started or organization is missing"));
		return false;
	}

	@Override
	public boolean startTask(GTask task, int duration)
	{
		boolean started = isStarted();
		if(started && _enRouteManager.getOrganization() == null)
		{
			started = false;
		}

		// A task can be started only once: it must have no operation and still be in the CREATED
		// state.
		if(started == false || task == null || task.getOperation() != null || task.getState() != EnRouteConstants.TASK_STATE_CREATED)
		{
			Helpers.log(3, Helpers.staticString("TaskManager startTask() failed"));
			return false;
		}

		GTaskPrivate taskPrivate = (GTaskPrivate)task;
		// Marked STARTING before the request, so a second startTask on the same task fails the
		// CREATED check while the call is outstanding. StartTask later moves the task to STARTED
		// or FAILED_TO_START.
		taskPrivate.setState(EnRouteConstants.TASK_STATE_STARTING);

		TaskStartCall startCall = new TaskStartCall(taskPrivate, duration, new StartTask(Helpers.wrapThis(this), taskPrivate));
		_enRouteManager.getRequestManager().invokeCall(startCall);

		return true;
	}

	@Override
	public boolean setTaskPhase(GTask task, String phase)
	{
		return setTaskPhaseExtended(task, phase, true);
	}

	@Override
	public boolean setTaskPhaseExtended(GTask task, String phase, boolean addNote)
	{
		boolean started = isStarted();

		if(started && _enRouteManager.getOrganization() == null)
		{
			started = false;
		}

		if(started == false || task == null || phase == null)
		{
			Helpers.log(3, Helpers.staticString("TaskManager setTaskPhaseExtended() failed"));
			return false;
		}

		String oldPhase = task.getPhase();
		// Asking for the phase the task already has returns false and sends nothing.
		if(phase.equals(oldPhase))
		{
			return false;
		}

		GTaskPrivate taskPrivate = (GTaskPrivate)task;
		// The phase is applied locally and handlePhaseChanged fires at once, without waiting for
		// the server call's result.
		taskPrivate.setPhase(phase);
		_enRouteManager.getRequestManager().invokeCall(new TaskPhaseCall(task, phase, addNote, new ApiCall.ApiListener(_enRouteManager)));
		handlePhaseChanged(task, phase);

		return true;
	}

	@Override
	public boolean completeOperation(GOperation operation)
	{
		return completeOperation(operation, true);
	}

	@Override
	public void addOrUpdateMetadataItem(GTask task, String key, GPrimitive value)
	{
		// Builds a new list instead of editing the task's metadata; the task receives it only when
		// the server call succeeds, in MetadataUpdateTask. For example, with entries keyed a and
		// b, key b gives [a, new b] and key c gives [a, b, c].
		GArray<GPrimitive> metadata = task.getMetadata();
		int elementCount = metadata.length();
		boolean found = false;
		GVector<GPrimitive> newMetadata = new GVector<GPrimitive>(elementCount + 1);

		for(int i = 0; i < elementCount; ++i)
		{
			GPrimitive entry = metadata.at(i);
			// Check if key already exists
			if(Helpers.safeEquals(key, entry.getString(StringLookup.str("n"))) == true)
			{
				// Every entry whose "n" value equals the key is replaced at its own position, so
				// the order of the list is kept.
				found = true;
				GPrimitive newItem = createMetadataItem(key, value);
				newMetadata.addElement(newItem);
			}
			else
			{
				newMetadata.addElement(entry);
			}
		}

		// If item cannot be found in list, add it to the end of list
		if(false == found)
		{
			GPrimitive newItem = createMetadataItem(key, value);
			newMetadata.addElement(newItem);
		}

		_enRouteManager.getRequestManager().invokeCall(new TaskMetadataUpdateCall(task, newMetadata, new MetadataUpdateTask(Helpers.wrapThis(this), task, newMetadata)));
	}
	
	@Override
	public GCardMessages getCardMessagesForTask(GTask task)
	{
		if (task == null)
		{
			return null;
		}
		
		// A missing link anywhere along task, card id, card manager and card yields null.
		String cardId = task.getCardId();
		
		if (cardId == null)
		{
			return null;
		}
		
		GCardManager cardManager = _enRouteManager.getBriroto().getCardManager();
		
		if (cardManager == null)
		{
			return null;
		}
		
		GCard card = cardManager.findCardByCardId(cardId);

		if (card == null)
		{
			return null;
		}
		
		return card.getCardMessages();
	}
	
	/**
	 * Each item stores the key under "n", the value under "v" and the current organization's id
	 * under "pid", so an organization must be present.
	 */
	private GPrimitive createMetadataItem(String key, GPrimitive value)
	{
		// Creates a single metadata item
		GPrimitive entry = CoreFactory.createPrimitive(2);
		entry.put(StringLookup.str("n"), key);
		entry.put(StringLookup.str("v"), value);
		entry.put(StringLookup.str("pid"), _enRouteManager.getOrganization().getId());
		return entry;
	}

	private boolean completeOperation(GOperation operation, boolean sendApiCall)
	{
		boolean started = isStarted();
		// The default of COMPLETE makes a null operation fail the ACTIVE check below; only ACTIVE
		// operations can be completed.
		int state = EnRouteConstants.OPERATION_STATE_COMPLETE;
		if(operation != null)
		{
			state = operation.getState();
		}
		if( started == false || operation == null ||
		EnRouteConstants.OPERATION_STATE_ACTIVE != state)
		{
			Helpers.log(3, Helpers.staticString("TaskManager completeOperation() failed"));
			return false;
		}

		GOperationPrivate operationPrivate = (GOperationPrivate)operation;
		// With sendApiCall, the operation moves to COMPLETING and the server result decides the
		// rest. Without it (replaceTasks uses this for tasks gone from the server list), it is
		// completed locally and only the completed event fires; removeTask is not called here.
		if(sendApiCall)
		{
			operationPrivate.setState(EnRouteConstants.OPERATION_STATE_COMPLETING);

			OperationCompleteCall completeCall = new OperationCompleteCall(operationPrivate, new CompleteTask(Helpers.wrapThis(this), operationPrivate));
			_enRouteManager.getRequestManager().invokeCall(completeCall);
		}
		else
		{
			operationPrivate.setState(EnRouteConstants.OPERATION_STATE_COMPLETE);
			operationCompleted(operation);
		}

		return true;
	}

	/**
	 * Called from StartTask after the operation has been attached, so listeners of the started
	 * event can read it.
	 */
	protected void taskStartedHandler(GTaskPrivate task)
	{
		task.setState(EnRouteConstants.TASK_STATE_STARTED);

		taskStarted(task);
		_enRouteManager.brirotoRefreshDelayed();
	}

	/**
	 * A failed start calls the manager's refresh(), while a successful start only calls
	 * brirotoRefreshDelayed.
	 */
	protected void taskFailedToStartHandler(GTaskPrivate task, String reason)
	{
		task.setState(EnRouteConstants.TASK_STATE_FAILED_TO_START);

		taskFailedToStart(task, reason);
		_enRouteManager.refresh();
	}

	protected void taskMetadataUpdatedHandler(GTask task)
	{
		//  Notify listeners that the metadata was updated
		eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_TASKS, EnRouteEvents.TASKS_TASK_METADATA_UPDATE_SUCCEEDED, task, null);
	}

	protected void taskMetadataUpdateFailedHandler(GTask task, String reason)
	{
		//  Update handlers with the error
		eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_TASKS, EnRouteEvents.TASKS_TASK_METADATA_UPDATE_FAILED, task, reason);
	}

	/**
	 * Clears the ticket and marks the operation COMPLETE before firing the event. It then drops
	 * the owning task from the list, which also fires a list-changed event.
	 */
	protected void operationCompletedHandler(GOperationPrivate operation)
	{
		operation.setTicket(null);
		operation.setState(EnRouteConstants.OPERATION_STATE_COMPLETE);
		operationCompleted(operation);
		GTask task = findTaskById(operation.getTaskId());
		if(task != null)
		{
			removeTask(task);
		}

		_enRouteManager.brirotoRefreshDelayed();
	}

	protected void operationFailedToCompleteHandler(GOperationPrivate operation, String reason)
	{
		operation.setState(EnRouteConstants.OPERATION_STATE_FAILED_TO_COMPLETE);
		operationFailedToComplete(operation, reason);
		_enRouteManager.refresh();
	}

	// Loads the active and pending tasks from the server
	@Override
	public void loadTasks()
	{
		if(false == isStarted())
		{
			Helpers.log(3, Helpers.staticString("TaskManager loadTasks() failed: TaskManager not started"));
			return;
		}

		// The result reaches TasksListTask, which calls agentTasksLoaded or
		// agentTasksFailedToLoad. Both end in agentTasksLoadCompleted, which clears the refreshing
		// flag.
		_enRouteManager.getRequestManager().invokeCall(new TaskListCall(new TasksListTask(Helpers.wrapThis(this))));
	}

	protected void agentTasksLoaded(GArray<GTask> loadedTasks)
	{
		//  Check the location state when tasks become active
		boolean hadActive = anyActiveTasks(_tasks);
		// Evaluated before replaceTasks changes _tasks. The location-state check runs only on the
		// switch from no STARTED task to at least one.
		boolean hasActive = anyActiveTasks(loadedTasks);
		if((false == hadActive) && hasActive)
		{
			GDiagnosticsCollectorPrivate diagnostics = (GDiagnosticsCollectorPrivate)_enRouteManager.getDiagnosticsCollector();
			diagnostics.checkLocationState();
		}

		//  Perform merge of tasks
		this.replaceTasks(loadedTasks);
		agentTasksLoadCompleted();
	}

	protected void agentTasksFailedToLoad(String reason)
	{
		// A failed load also clears the in-flight flag, so later refreshes are not blocked.
		agentTasksLoadCompleted();
	}

	protected void agentTasksLoadCompleted()
	{
		_refreshing = false;
		if(_refreshAgain)
		{
			_refreshAgain = false;
			refresh();
		}
	}

	/**
	 * A task counts as active only in the STARTED state; the array is iterated without a null
	 * check.
	 */
	private boolean anyActiveTasks(GArray<GTask> array)
	{
		for(GTask task : array)
		{
			if(EnRouteConstants.TASK_STATE_STARTED == task.getState())
			{
				return true;
			}
		}
		return false;
	}

	// Merge new set of tasks into the existing tasks.
	// This method is intended to be used to refresh the entire list of tasks. It will detect removed items (and complete them), added items, and updated items
	// In contrast to the mergeInTasks method which just merges in the new tasks over top of the existing. The mergeInTasks method assumes
	// any task not in the updatedTasks is not involved
	@Override
	public void replaceTasks(GArray<GTask> updatedTasks)
	{
		if(false == isStarted())
		{
			Helpers.log(3, Helpers.staticString("TaskManager replaceTasks() failed: TaskManager not started"));
			return;
		}

		// Start off by copying all the existing tasks to a separate vector so that we can track any missing tasks
		GHashtable<Long, GTask> incompleteTasks = new GHashtable<Long, GTask>();
		for(GTask task : _tasks)
		{
			incompleteTasks.put(task.getId(), task);
		}

		GVector<GTask> mergedTasks = new GVector<GTask>();
		GVector<GTask> startedTasks = new GVector<GTask>();

		// Iterate through the updated list of tasks
		for(GTask updatedTask : updatedTasks)
		{
			// The lookup uses _tasksIndex, which still reflects the old list until
			// updateTasksIndex runs near the end, so existing tasks are found by id.
			GTask existingTask = findTaskById(updatedTask.getId());
			// If task is already in list, then update existing task and flag as being present
			if(existingTask != null)
			{
				incompleteTasks.remove(existingTask.getId());
				int previousState = existingTask.getState();

				// Update the task using the merge capability
				GTaskPrivate mutableTask = (GTaskPrivate)existingTask;
				// The existing object is kept and updated in place, so references to it held
				// elsewhere stay the same object. New tasks are taken as given.
				mutableTask.merge(updatedTask);

				mergedTasks.addElement(existingTask);
				// Only a CREATED-to-STARTED change seen from the server counts as a start; a task
				// that was already STARTED does not fire the event again.
				if(EnRouteConstants.TASK_STATE_CREATED == previousState && EnRouteConstants.TASK_STATE_STARTED == updatedTask.getState())
				{
					startedTasks.addElement(existingTask);
				}
			}
			else
			{
				mergedTasks.addElement(updatedTask);
			}
		}

		// Clear out the existing tasks
		_tasks.removeAllElements();

		// Add back in all the merged tasks
		for(GTask task : mergedTasks)
		{
			_tasks.addElement(task);
			// start listening to card messages from this task
			_tasksCardMessagesListener.addTask(task);
		}

		// Signal what ever tasks were started
		for(GTask task : startedTasks)
		{
			taskStarted(task);
		}

		// Complete the operations of any tasks that haven't shown up
		Enumeration<Long> the_keys = incompleteTasks.keys();
		for(; the_keys.hasMoreElements();)
		{
			GTask cancelledTask = incompleteTasks.get(the_keys.nextElement());
			// Tasks missing from the server list are already left out of _tasks. Their operations
			// are completed locally without a server call, which succeeds only if they are ACTIVE.
			GOperation cancelledOperation = cancelledTask.getOperation();
			if(null != cancelledOperation)
			{
				completeOperation(cancelledOperation, false);
			}
		}

		// The index must be rebuilt after _tasks is refilled, since findTaskById reads only the
		// index.
		updateTasksIndex(_tasks);

		// Tickets are synced against the new task set before listeners hear that the list changed.
		OperationTickets.sync(_enRouteManager, false);

		tasksChanged();
	}

	// merges in the new tasks over top of what is already in the list _tasks.
	// This method assumes any task not in the updatedTasks array is not involved
	// In contrast to the replaceTasks method which will detect changes in the list of tasks _tasks
	public void mergeInTasks(GArray<GTask> updatedTasks)
	{
		if(false == isStarted())
		{
			Helpers.log(3, Helpers.staticString("TaskManager mergeInTasks() failed: TaskManager not started"));
			return;
		}

		for(GTask updatedTask : updatedTasks)
		{
			GTask existingTask = findTaskById(updatedTask.getId());
			// If task is already in list, then update existing task
			if(existingTask != null)
			{
				// Update the task using the merge capability
				GTaskPrivate mutableTask = (GTaskPrivate)existingTask;
				mutableTask.merge(updatedTask);
			}
			else
			{
				_tasks.addElement(updatedTask);
			}

			// start listening to card messages from this task
			_tasksCardMessagesListener.addTask(updatedTask);
		}

		updateTasksIndex(_tasks);

		OperationTickets.sync(_enRouteManager, false);

		tasksChanged();
	}

	private void removeTask(GTask task)
	{
		_tasks.removeElement(task);

		updateTasksIndex(_tasks);

		tasksChanged();
	}
	
	/**
	 * Rebuilds the id index from scratch. With duplicate ids, the later task in the list wins.
	 */
	private void updateTasksIndex(GArray<GTask> tasks)
	{
		_tasksIndex.clear();
		for(GTask task : tasks)
		{
			_tasksIndex.put(task.getId(), task);
		}
	}

	private GTask findTaskById(Long id)
	{
		return _tasksIndex.get(id);
	}

	@Override
	public void operationTicketChanged(GOperation operation, GTicket newTicket)
	{
		// Spread the notification that the ticket changed, then spread the notification that the phase changed
		spreadOperationTicketChanged(operation, newTicket);
		// The phase is read from the new ticket, so a null ticket reports the UNKNOWN phase.
		ticketPhaseChanged(newTicket, getTicketPhase(newTicket));
	}

	public String getTicketPhase(GTicket ticket)
	{
		if(ticket == null)
		{
			return EnRouteConstants.PHASE_PROPERTY_UNKNOWN();
		}

		// The phase is read from property index 0 under the phase key. A missing ticket or a
		// missing property yields UNKNOWN.
		GPrimitive phase = ticket.getProperty(0L, EnRouteConstants.PHASE_PROPERTY_KEY());
		if(phase == null)
		{
			return EnRouteConstants.PHASE_PROPERTY_UNKNOWN();
		}

		return phase.getString();
	}

	@Override
	public boolean isStarted()
	{
		return _started;
	}

	@Override
	public void spreadTasksChanged()
	{
		tasksChanged();
	}

	@Override
	public void spreadTaskCardMessagesChanged(GTask task)
	{
		taskCardMessagesChanged(task);
	}

	
	@Override
	public void spreadTaskCardMessageStatusEvent(String inMessageId, String inStatusEvent)
	{
		taskCardMessageStatusEvent(inMessageId, inStatusEvent);
	}
	
	@Override
	public void ticketPhaseChanged(GTicket ticket, String phase)
	{
		// The operation is found by ticket reference, and each failed step only logs. The phase is
		// set and announced only when it differs from the task's current phase.
		GOperation operation = findOperationByTicket(ticket);
		if(null == operation)
		{
			Helpers.log(3, Helpers.staticString("TaskManager ticketPhaseChanged() failed: operation not found"));
			return;
		}

		GTask task = findTaskById(operation.getTaskId());
		if(null == task)
		{
			Helpers.log(3, Helpers.staticString("TaskManager ticketPhaseChanged() failed: task not found"));
			return;
		}

		String oldPhase = task.getPhase();
		if(phase.equals(oldPhase))
		{
			Helpers.log(3, Helpers.staticString("TaskManager ticketPhaseChanged() failed: phase unchanged"));
			return;
		}

		GTaskPrivate priv = (GTaskPrivate)task;
		priv.setPhase(phase);

		handlePhaseChanged(task, phase);
	}

	public void handlePhaseChanged(GTask task, String phase)
	{
		// Phase changes from tickets and from setTaskPhaseExtended both pass through here, so both
		// paths call triggerXoAUpdate before the phase event goes out.
		_enRouteManager.triggerXoAUpdate();
		spreadTaskPhaseChanged(task, phase);
	}

	private void tasksChanged()
	{
		eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_TASKS, EnRouteEvents.TASKS_TASK_LIST_CHANGED, null, null);
	}

	private void taskStarted(GTask task)
	{
		eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_TASKS, EnRouteEvents.TASKS_TASK_STARTED, task, null);
	}

	private void taskFailedToStart(GTask task, String reason)
	{
		eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_TASKS, EnRouteEvents.TASKS_TASK_START_FAILED, task, reason);
	}

	private void spreadTaskPhaseChanged(GTask task, String phase)
	{
		eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_TASKS, EnRouteEvents.TASKS_TASK_PHASE_CHANGED, task, phase);
	}

	private void spreadOperationTicketChanged(GOperation operation, GTicket ticket)
	{
		eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_TASKS, EnRouteEvents.TASKS_OPERATION_TICKET_CHANGED, operation, ticket);
	}

	private void operationCompleted(GOperation operation)
	{
		eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_TASKS, EnRouteEvents.TASKS_OPERATION_COMPLETED, operation, null);
	}

	private void operationFailedToComplete(GOperation operation, String reason)
	{
		eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_TASKS, EnRouteEvents.TASKS_OPERATION_COMPLETION_FAILED, operation, reason);
	}

	private void taskCardMessagesChanged(GTask task)
	{
		eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_TASKS, EnRouteEvents.TASKS_TASK_CARD_MESSAGE_CHANGED, task, null);
	}

	private void taskCardMessageStatusEvent(String inMessageId, String inStatusEvent)
	{
		eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_TASKS, EnRouteEvents.TASKS_TASK_CARD_MESSAGE_STATUS, inMessageId, inStatusEvent);
	}

	@Override
	public boolean addListener(GListener listener)
	{
		return _commonSource.addListener(listener);
	}

	@Override
	public boolean removeListener(GListener listener)
	{
		return _commonSource.removeListener(listener);
	}

	@Override
	public GArray<GListener> getListeners()
	{
		return _commonSource.getListeners();
	}

	/**
	 * All events go out through the shared CommonSource, with up to two event-specific arguments
	 * that are null when unused.
	 */
	@Override
	public void eventsOccurred(GSource who, int eventGroup, int event, Object argument0, Object argument1)
	{
		_commonSource.eventsOccurred(who, eventGroup, event, argument0, argument1);
	}

	private static class TaskComparator implements GTaskComparator
	{
		public TaskComparator()
		{
		}

		/**
		 * Orders tasks by due time, earliest first, returning -1, 0 or 1 from direct comparison;
		 * equal due times compare as 0.
		 */
		@Override
		public int compare(GTask o1, GTask o2)
		{
			long due1 = o1.getDueTime();
			long due2 = o2.getDueTime();
			if(due1 == due2)
			{
				return 0;
			}
			else if(due1 < due2)
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
	}

	private static class OperationComparator implements GOperationComparator
	{
		private GTaskManager _taskManager;
		private GPrimitive _ordering;

		public OperationComparator(GTaskManager taskManager, GPrimitive phaseOrdering)
		{
			_taskManager = taskManager;
			_ordering = phaseOrdering;
		}

		@Override
		public int compare(GOperation o1, GOperation o2)
		{
			GTask task1 = _taskManager.findTaskById(o1.getTaskId());
			GTask task2 = _taskManager.findTaskById(o2.getTaskId());
			// Later phases sort first. With PRE ranked 1 and ARRIVED 4, compare(PRE operation,
			// ARRIVED operation) gives 4 - 1 = 3, so the ARRIVED operation comes first.
			long index1 = _ordering.getLong(task1.getPhase());
			long index2 = _ordering.getLong(task2.getPhase());
			long result = (index2 - index1);
			return (int)result;
		}
	}

	/**
	 * Listener for the start call. On success, it attaches the operation the server returned
	 * before TaskManager marks the task STARTED.
	 */
	private class StartTask extends ApiCall.ApiListenerBase
	{
		public StartTask(TaskManager manager, GTaskPrivate task)
		{
			_enRouteManager = manager._enRouteManager;
			_taskManager = manager;
			_task = task;
		}

		@Override
		public void complete(Object result, Object context)
		{
			GOperation operation = (GOperation)result;
			_task.setOperation(operation);

			_taskManager.taskStartedHandler(_task);
		}

		@Override
		public void failed(String reason)
		{
			_taskManager.taskFailedToStartHandler(_task, reason);
		}

		private TaskManager _taskManager;
		private GTaskPrivate _task;
	}

	/**
	 * Holds the new metadata list so that it is applied to the task only when the server confirms
	 * the update.
	 */
	private class MetadataUpdateTask extends ApiCall.ApiListenerBase
	{
		public MetadataUpdateTask(TaskManager manager, GTask task, GVector<GPrimitive> metadata)
		{
			_enRouteManager = manager._enRouteManager;
			_taskManager = manager;
			_task = task;
			_newMetadata = metadata;
		}

		@Override
		public void complete(Object result, Object context)
		{
			// Push the new metadata into the task
			((GTaskPrivate)_task).setMetadata(_newMetadata);
			_taskManager.taskMetadataUpdatedHandler(_task);
		}

		@Override
		public void failed(String reason)
		{
			_taskManager.taskMetadataUpdateFailedHandler(_task, reason);
		}

		private TaskManager _taskManager;
		private GTask _task;
		private GVector<GPrimitive> _newMetadata;
	}

	private class CompleteTask extends ApiCall.ApiListenerBase
	{
		public CompleteTask(TaskManager manager, GOperationPrivate operation)
		{
			_enRouteManager = manager._enRouteManager;
			_taskManager = manager;
			_operation = operation;
		}

		@Override
		public void complete(Object result, Object context)
		{
			// Completion uses the operation object returned as the result, while failure reports
			// the operation captured at construction.
			GOperationPrivate operation = (GOperationPrivate)result;
			_taskManager.operationCompletedHandler(operation);
		}

		@Override
		public void failed(String reason)
		{
			_taskManager.operationFailedToCompleteHandler(_operation, reason);
		}

		private TaskManager _taskManager;
		private GOperationPrivate _operation;
	}

	private static class TasksListTask extends ApiCall.ApiListenerBase
	{
		public TasksListTask(TaskManager manager)
		{
			_enRouteManager = manager._enRouteManager;
			_taskManager = manager;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void complete(Object result, Object context)
		{
			GArray<GTask> taskList = (GArray<GTask>)result;
			_taskManager.agentTasksLoaded(taskList);
		}

		@Override
		public void failed(String reason)
		{
			_taskManager.agentTasksFailedToLoad(reason);
		}

		private TaskManager _taskManager;
	}

	private GOperationComparator _operationComparator;
	private GTaskComparator _taskComparator;

	private GEnRouteManagerPrivate _enRouteManager;
	private boolean _started;
	/**
	 * _refreshing is true from refresh() until a task-list load ends; _refreshAgain records any
	 * refresh calls made during that window.
	 */
	private boolean _refreshing;
	private boolean _refreshAgain;
	/**
	 * _tasks is the ordered list of tasks; _tasksIndex maps each id to its task and is rebuilt
	 * from the list after each change.
	 */
	private GVector<GTask> _tasks;
	private GHashtable<Long, GTask> _tasksIndex;
	private GSource _commonSource;
	private CardMessagesListener _tasksCardMessagesListener;

	private interface GTaskComparator extends Comparator<GTask>
	{
	}

	private interface GOperationComparator extends Comparator<GOperation>
	{
	}
}
