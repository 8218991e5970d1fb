/*
 * Describes one operation: its ids, its tracking ticket, its start time, its state and its invite
 * details, plus setters that change ticket visibility, metadata and ETA.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

public interface GOperation extends GCommon
{
long getId();
String getTicketId();
boolean isTicketVisible();
void setTicketVisibile(boolean visible);
void applyTicketMetadata(GArray<GPrimitive> metadata);
GTicket getTicket();
long getTaskId();
long getStartTime();
int getState();
String getInviteCode();
String getInviteUrl();

/**
 * The ETA argument is in seconds.
 */
void setTicketEta(long etaInSeconds);
}
