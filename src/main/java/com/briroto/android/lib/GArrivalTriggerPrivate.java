/*
 * Engine-side arrival trigger that watches one ticket: it holds the monitored ticket, that
 * ticket's id and a config primitive, and lets the ticket be attached later.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrigger;
import com.briroto.android.core.GPrimitive;

interface GArrivalTriggerPrivate extends GTrigger
{
    GTicket getMonitoredTicket();
    GPrimitive getConfig();
    String getMonitoredTicketId();
    void setMonitoredTicket(GTicket monitoredTicket);
}
