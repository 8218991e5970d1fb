/*
 * Contract for arrival detection. A provider is started with the SDK instance, configured from a
 * primitive, given a handler to report to, and fed the tickets to watch.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;

/**
 * Detects arrival at the destination of each added ticket.
 */
interface ArrivalProvider
{
    void start(GBriroto briroto);
    void stop();
    void configure(GPrimitive config);
    void setArrivalHandler(ArrivalHandler handler);
    void addTicket(GTicket ticket);
    void removeTicket(GTicket ticket);
    void removeAllTickets();
}
