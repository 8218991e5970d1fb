/*
 * Sets the time window a calendar provider reads, relative to now, and receives the provider
 * itself whenever its events change.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

public interface GCalendarListener extends GCommon
{
    /**
     * How far back from now, in milliseconds, events are read.
     */
    long getSnapshotLookback();

    /**
     * How far ahead from now, in milliseconds, events are read.
     */
    long getSnapshotDuration();

    void calendarChanged(GCalendarProvider provider);
}
