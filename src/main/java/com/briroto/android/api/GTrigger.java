/*
 * Persistable trigger with an id, name, int type, time constraint, autoSend flag and the ticket it
 * belongs to.
 */
package com.briroto.android.api;

import com.briroto.android.core.GPersistable;

public interface GTrigger extends GPersistable
{
    String getId();
    String getName();
    int getType();
    GTimeConstraint getTimeConstraint();
    boolean autoSend();
    GTicket getTicket();
}
