/*
 * Holds plain data classes passed around inside the engine; SyncResponse carries one parsed
 * history sync reply.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;

/**
 * Plain data passed between the engine's requests and managers.
 */
class InternalStructs
{
    /**
     * A history sync reply: the tickets in the order received, indexed by id. The history manager
     * takes matched tickets out of extraParams, which is the same table as ticketsById.
     */
    public static class SyncResponse
    {
        public GVector<GTicketPrivate> tickets = new GVector<GTicketPrivate>();
        public GHashtable<String, GTicketPrivate> ticketsById = new GHashtable<String, GTicketPrivate>();
        /**
         * This is an alias, not a copy: removing an entry through either name removes it from
         * both.
         */
        public GHashtable<String, GTicketPrivate> extraParams = ticketsById;
        public long lastUpdate = 0;
        public long lastViewTime = 0;
        public long minEndTime = 0;
        public long time = 0;
    }
}
