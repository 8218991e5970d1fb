/*
 * TicketObjectHandler adds one step to TicketResponse: when the ticket object closes, it scans the
 * base class's properties and clearedProperties rows for the largest time, then lets the base
 * class finish and pop itself.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.lib.json.GJsonHandlerStack;

/**
 * Readers of the tickets in a ticket list.
 */
class TicketParser
{
    /**
     * Reads one ticket object, as {@link TicketResponse} does, and keeps the time of its newest
     * property row, cleared ones included: the ticket's last update.
     */
    public static class TicketObjectHandler extends TicketResponse
    {
        /**
         * Starts at 0 and only grows; a ticket without rows keeps 0.
         */
        public long lastUpdate;

        public TicketObjectHandler(GJsonHandlerStack handlerStack)
        {
            super(handlerStack);
        }

        @Override
        public boolean endObject(int depth)
        {
            if (1 == depth)
            {
                for (GDataRow row : properties)
                {
                    lastUpdate = Math.max(lastUpdate, row.getTime());
                }
                for (GDataRow row : clearedProperties)
                {
                    lastUpdate = Math.max(lastUpdate, row.getTime());
                }
            }
            // Runs after the scan, since the base endObject pops this handler at depth 1.
            return super.endObject(depth);
        }
    }
}
