/*
 * Single callback that receives the ticket whose arrival was detected.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

/**
 * Receives the arrivals that an ArrivalProvider detects.
 */
interface ArrivalHandler
{
    void onArrival(GTicket ticket);
}
