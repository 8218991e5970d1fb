/*
 * Pairs the ticket with the affected rows, given as a GArray of GDataRow.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Data rows that were appended to, or expired from, a ticket.
 */
public interface GDataEvent extends GCommon
{
    GTicket getTicket();
    GArray<GDataRow> getProperties();
}
