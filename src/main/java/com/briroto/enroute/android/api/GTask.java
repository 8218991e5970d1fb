package com.briroto.enroute.android.api;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Describes one task: ids, phase, description, due time, state, the linked operation, metadata and
 * ticket.
 */
public interface GTask extends GCommon
{
long getId();

String getCardId();

String getPhase();

String getForeignId();

String getDescription();

long getDueTime();

int getState();

GOperation getOperation();

GArray<GPrimitive> getMetadata();

GTicket getTicket();
}
