/*
 * Read-only view of a calendar event: getTime gives its start as a long, isAllDay marks whole-day
 * events, and the organizer and other attendees come back as invites.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * An event from the device's calendar: its start time, where it is, who organized it and who
 * else attends. Inviter and attendees may be null.
 */
public interface GCalendarEvent extends GCommon
{
    String getTitle();
    boolean isAllDay();
    long getTime();
    String getLocation();
    GInvite getInviter();
    GArray<GInvite> getAttendees();
}
