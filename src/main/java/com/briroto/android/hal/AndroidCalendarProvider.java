package com.briroto.android.hal;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GCalendarEvent;
import com.briroto.android.lib.LibFactory;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Future;

/**
 * Android calendar provider.
 *
 */
class AndroidCalendarProvider implements GCalendarProvider
{
	/**
	 * List of events for the calendar provider.
	 */
	private GVector<GCalendarEvent> events = null;

	/**
	 * Active listener for the calendar provider.
	 */
	protected GCalendarListener listener;

	/**
	 * Bound context for the calendar provider.
	 */
	protected Context context;

	/**
	 * Handler for the calendar provider.
	 */
	protected GHandler _handler;

	/**
	 * The task used to fetch the events.
	 */
	private CalendarFetchTask fetchTask;

	/**
	 * The Future representing the task used to fetch the events.
	 */
	private Future fetchFuture;

	/**
	 * These indexes must follow the order of EVENT_PROJECTION; if an entry there moves without
	 * changing its index here, the wrong column is read.
	 */
	private static final int COL_EVENT_ID = 0;
	private static final int COL_TITLE    = 1;
	private static final int COL_BEGIN    = 2;
	private static final int COL_TIMEZONE = 3;
	private static final int COL_LOCATION = 4;
	private static final int COL_ALL_DAY = 5;
	private static final int COL_ORGANIZER = 6;

	/**
	 * These indexes must follow the order of ATTENDEE_PROJECTION.
	 */
	private static final int COL_ATTENDEE_NAME = 0;
	private static final int COL_ATTENDEE_EMAIL = 1;

	private static final String[] EVENT_PROJECTION = new String[]
	{
			"event_id",
			"title",
			"begin",
			"eventTimezone",
			"eventLocation",
			"allDay",
			"organizer",
	};

	private static final String[] ATTENDEE_PROJECTION = new String[]
	{
			"attendeeName",
			"attendeeEmail",
	};

	/**
	 * Asynchronous task that fetches the calendar events for the calendar provider.
	 */
	private static class CalendarFetchTask implements Runnable
	{
		private AndroidCalendarProvider owner = null;
		private GCalendarListener listener = null;
		private Context context = null;
		private GHandler _handler = null;
		private GVector<GCalendarEvent> events = null;

		public CalendarFetchTask(AndroidCalendarProvider owner, GCalendarListener listener, Context context)
		{
			this.owner = owner;
			this.listener = listener;
			this.context = context;
			// The handler is copied here, so stop() clearing the owner's _handler does not affect
			// the post at the end of run().
			this._handler = owner._handler;
			this.events = new GVector<GCalendarEvent>();
		}

		/**
		 * Runs on the thread pool. The result is posted to the handler, so complete() runs on the
		 * handler's thread. If queryEvents throws, null is posted.
		 */
		public void run()
		{
			try
			{
				queryEvents();
			}
			catch (Exception e)
			{
				events = null;
			}
			_handler.post(new CompleteNotifier(owner, events));
		}

		private void queryEvents()
		{
			// Resolve our ContentResolver and query provider
			ContentResolver cr = context.getContentResolver();
			ArrayList<String> accounts = Reflection._CalendarContract.GetAccountNames(cr);

			// Create the target date
			long currentDateTime = System.currentTimeMillis();
			// The window is relative to now. For example, a lookback of 3600000 and a duration of
			// 86400000 cover one hour ago to 24 hours ahead.
			long minDateTime = currentDateTime - listener.getSnapshotLookback();
			long maxDateTime = currentDateTime + listener.getSnapshotDuration();

			// Query the next set of calendar events
			final Cursor cursor = !Thread.interrupted() ? Reflection._Instances.query(cr, EVENT_PROJECTION, minDateTime, maxDateTime) : null;

			if (cursor != null)
			{
				// Allocate event vector
				events = new GVector<GCalendarEvent>(cursor.getCount());

				// Dump event results
				for (boolean valid = cursor.moveToFirst(); (valid && !Thread.interrupted()); valid = cursor.moveToNext())
				{
					long id = cursor.getLong(COL_EVENT_ID);
					long time = cursor.getLong(COL_BEGIN);
					String location = Helpers.safeTrim(cursor.getString(COL_LOCATION));
					String title = Helpers.safeTrim(cursor.getString(COL_TITLE));
					boolean isAllDay = (cursor.getInt(COL_ALL_DAY) == 1);
					String organizer = Helpers.safeTrim(cursor.getString(COL_ORGANIZER));
					time = AndroidCalendarProvider.adjustForTimeZone(time, Helpers.safeTrim(cursor.getString(COL_TIMEZONE)));

					// Determine our inviter based on our information
					GInvite inviter = null;
					// Organizers ending in "calendar.google.com" get no inviter. The comparison
					// ignores case.
					if (!organizer.toLowerCase().endsWith("calendar.google.com"))
					{
						int type = LibFactory.guessInviteType(organizer);
						inviter = LibFactory.createInvite(type, organizer, organizer);
					}

					// Query attendees
					Cursor attendeesCursor = !Thread.interrupted() ? Reflection._Attendees.query(cr, id, ATTENDEE_PROJECTION) : null;
					// Stays null when the attendee query is skipped or returns null. The event is
					// still created with a null attendee list.
					GVector<GInvite> attendees = null;
					if (attendeesCursor != null)
					{
						// Allocate invite vector
						attendees = new GVector<GInvite>(attendeesCursor.getCount());

						// Dump attendees
						for (boolean attendeeValid = attendeesCursor.moveToFirst(); (attendeeValid && !Thread.interrupted()); attendeeValid = attendeesCursor.moveToNext())
						{
							// Get name/email
							String name = Helpers.safeTrim(attendeesCursor.getString(COL_ATTENDEE_NAME));
							String email = Helpers.safeTrim(attendeesCursor.getString(COL_ATTENDEE_EMAIL));
							int type = LibFactory.guessInviteType(email);
							Locale locale = context.getResources().getConfiguration().locale;

							// Add to matching invites if we generated a valid inviter
							if ((2 == type || 3 == type) && !email.toLowerCase(locale).endsWith("calendar.google.com"))
							{
								boolean found = false;

								// Attendees whose email matches a calendar account name, ignoring
								// case, are not added.
								for (String account : accounts)
								{
									if (email.equalsIgnoreCase(account))
									{
										found = true;
									}
								}

								if (!found)
								{
									GInvite invite = LibFactory.createInvite(type, name, email);
									attendees.add(invite);
								}
							}
						}

						// Clean up
						attendeesCursor.close();
					}

					// Generate calendar events
					GCalendarEvent event = LibFactory.createCalendarEvent(title, isAllDay, time, location, inviter, attendees);
					events.add(event);
				}

				// Clean up
				cursor.close();
			}
			else
			{
				// An interrupted or failed query reports null to complete(), not an empty vector.
				events = null;
			}
		}
	}

	/**
	 * Inner helper class to notify the completion of the asynchronous event fetch.
	 */
	private static class CompleteNotifier implements Runnable
	{
		private AndroidCalendarProvider owner = null;
		private GVector<GCalendarEvent> events = null;

		public CompleteNotifier(AndroidCalendarProvider owner, GVector<GCalendarEvent> events)
		{
			this.owner = owner;
			this.events = events;
		}

		public void run()
		{
			owner.complete(events);
		}
	}

	public AndroidCalendarProvider(Context context)
	{
		this.context = context;
	}

	public void start(GCalendarListener listener, GHandler handler)
	{
		this.listener = listener;
		this._handler = handler;
		refresh();
	}

	/**
	 * cancel(true) interrupts the worker, and its loops check Thread.interrupted(). Clearing the
	 * listener means a later complete() does not notify anyone.
	 */
	public void stop()
	{
		// Cancel the active fetch if we have one.
		if (fetchTask != null)
		{
			try
			{
				fetchFuture.cancel(true);
			}
			catch (Throwable t){}

			// Null the future and task
			fetchFuture = null;
			fetchTask = null;
		}

		this.listener = null;
		this._handler = null;
	}

	/**
	 * Only one fetch runs at a time; fetchTask is cleared in complete(). Without READ_CALENDAR
	 * permission, an empty, non-null vector is reported synchronously on the caller's thread.
	 */
	public void refresh()
	{
		// Already fetching then bail
		if (fetchTask != null)
			return;

		// If we don't have permission then...
		if (!AndroidContextHolder.hasPermission(context, "android.permission.READ_CALENDAR"))
		{
			// ...yield an empty set immediately and bail
			complete(new GVector<GCalendarEvent>());
			return;
		}

		fetchTask = new CalendarFetchTask(this, listener, context);
		fetchFuture = BrirotoThreadPool.instance().submit(fetchTask);
	}

	public void complete(GVector<GCalendarEvent> events)
	{
		this.events = events;

		// Null task and notify listener, if any
		fetchTask = null;
		if (listener != null)
		{
			listener.calendarChanged(this);
		}
	}

	public GVector<GCalendarEvent> getEvents()
	{
		return events;
	}

	/**
	 * Shifts the time by the event zone's offset minus the default zone's offset at that instant.
	 * For example, with the event in UTC+2 and the device in UTC-5, t becomes t + 7h. An unknown
	 * zone id resolves to GMT, which has an offset of 0.
	 */
	private static long adjustForTimeZone(long time, String timeZone)
	{
		try
		{
			TimeZone eventTimeZone = TimeZone.getTimeZone(timeZone);
			if (eventTimeZone != null)
			{
				TimeZone current = TimeZone.getDefault();
				if (current != null)
				{
					time = time + eventTimeZone.getOffset(time) - current.getOffset(time);
				}
			}
		}
		catch (Throwable t)
		{
			Debug.ex(t, false);
		}

		return time;
	}
}
