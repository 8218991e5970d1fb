/*
 * Builds the request that sends a task's full replacement metadata list. The URL path depends on
 * whether the task has started. post wraps every item into one list under "metadata". On a
 * response, process ignores its content and hands the task to the listener.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GTask;

class TaskMetadataUpdateCall extends ApiCall
{
	public TaskMetadataUpdateCall(GTask task, GVector<GPrimitive> metadata, GApiCallListener listener)
	{
		_task = task;
		_metadata = metadata;
		_listener = listener;
	}

	@Override
	public int methodType() {return 2;}

	@Override
	public String url()
	{
		// STARTED tasks go to the update_started path; tasks in any other state go to update.
		if(_task.getState() == EnRouteConstants.TASK_STATE_STARTED)
		{
			return StringLookup.str("task/") + Helpers.toString(_task.getId()) + StringLookup.str("/update_started");
		}
		return StringLookup.str("task/") + Helpers.toString(_task.getId()) + StringLookup.str("/update");
	}

	@Override
	public GPrimitive post()
	{
		GPrimitive data = CoreFactory.createPrimitive(2);

		GPrimitive metadataList = CoreFactory.createPrimitive(1);
		int elementCount = _metadata.size();
		for(int i = 0; i < elementCount; ++i)
		{
			GPrimitive oldItem = _metadata.elementAt(i);
			metadataList.put(oldItem);
		}

		data.put(StringLookup.str("metadata"), metadataList);
		return data;
	}

	@Override
	public void process(GPrimitive response)
	{
		if(_listener != null)
		{
			_listener.complete(_task, null);
		}
	}

	private GTask _task;
	private GVector<GPrimitive> _metadata;
}
