/*
 * Read-only pickup record: ids, phase, timestamps, due time, metadata, customer ticket and name,
 * invite code and the agent id it is attached to.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

public interface GPickup extends GCommon {
String getCardId();

String getId();

String getForeignId();

String getPhase();

long getCreatedTime();

String getDescription();

long getDueTime();

GArray<GPrimitive> getMetadata();

GTicket getCustomerTicket();

long getAgentId();

String getCustomerName();

String getInviteCode();

long getCompletedTime();

long getArrivedTime();
}
