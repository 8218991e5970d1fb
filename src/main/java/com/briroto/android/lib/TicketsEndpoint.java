package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class TicketsEndpoint extends ApiRequest
{
    public TicketsEndpoint(GBrirotoPrivate briroto, boolean includeInvites, long timestamp)
    {
        // Assign internal properties.
        _briroto = briroto;
        this.includeInvites = includeInvites;
        minEndTime = timestamp;

        // Set flags dependent on current account.
        historyRestored = _briroto.isHistoryRestored();
        siblingTicketsAllowed = _briroto.areSiblingTicketsAllowed();
        inviteViewersTracking = _briroto.isInviteViewersTrackingEnabled();

        // Create the response handler.
        handler = new TicketsResponseHandler();
        responseHandler = handler;
    }

    @Override
    public int shouldAdd(GApiEndpoint pending)
    {
        // Returns 4 only for another TicketsEndpoint with the same includeInvites and minEndTime;
        // anything else gives 0.
        if (!(pending instanceof TicketsEndpoint))
        {
            return 0;
        }

        TicketsEndpoint given = (TicketsEndpoint)pending;
        if (includeInvites == given.includeInvites
            && minEndTime == given.minEndTime)
        {
            return 4;
        }

        return 0;
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        // The first parameter gets '?' and each later one gets '&'. For example, without invites,
        // history not restored, siblings allowed and minEndTime 500, this gives
        // users/self/tickets?state=active&siblings=true&min_end_time=500.
        builder.append("users/self/tickets");

        boolean appended = false;

        if (includeInvites)
        {
            // Ask server to include invites and properties on each ticket.
            builder.append("?invites=true&properties=true");
            appended = true;

            // Ask server to include watchers/viewers for each ticket
            if (inviteViewersTracking)
            {
                // Viewers are requested only together with invites.
                builder.append("&viewers=true");
            }
        }

        // If history hasn't been restored, ask the server
        // for only the currently active tickets.
        if (!historyRestored)
        {
            builder.append((appended)?'&':'?');
            builder.append("state=active");
            appended = true;
        }

        // Ask server to include sibling tickets in responses
        if (siblingTicketsAllowed)
        {
            builder.append((appended)?'&':'?');
            builder.append("siblings=true");
            appended = true;
        }

        // If we have a stored min_end_time, pass it along.
        if (minEndTime > 0)
        {
            builder.append((appended)?'&':'?');
            builder.append("min_end_time=");
            builder.append(minEndTime);
            appended = true;
        }

        // True only if a query string was appended.
        return appended;
    }

    @Override
    public boolean process()
    {
        if (handler.result.equals("ok"))
        {
            // The min end time this request was built with is passed on with the result.
            handler.syncResult.minEndTime = minEndTime;
            handler.syncResult.time = handler._time;
            ((GHistoryManagerPrivate)_briroto.getHistoryManager()).syncedWithServer(handler.syncResult, includeInvites);
            return true;
        }
        return false;
    }

    @Override
    public void cancel()
    {
        // A fresh handler drops any partial parse, so a retry starts from an empty result.
        handler = new TicketsResponseHandler();
        responseHandler = handler;
    }

    private static class TicketsResponseHandler extends JsonResponseHandler
    {
        public InternalStructs.SyncResponse syncResult = new InternalStructs.SyncResponse();

        @Override
        public boolean startObject(int path)
        {
            // Save existing ticket if we have one.
            if (4 == path)
            {
                // Save current ticket if we have one.
                addCurrentTicket();

                // Start new ticket current.
                ticketHandler = new TicketParser.TicketObjectHandler(handlerStack);
                handlerStack.pushHandler(ticketHandler, 1);
            }
            
            return true;
        }

        @Override
        public boolean endArray(int path)
        {
            // Save existing ticket if we have one.
            if (3 == path)
            {
                // Save current ticket if we have one.
                addCurrentTicket();
            }
            
            return true;
        }

        @Override
        public boolean endObject(int path)
        {
            if (1 == path)
            {
                handlerStack.popHandler();
            }
            
            return true;
        }

        @Override
        public boolean primitive(int path, GJsonPrimitive value)
        {
            switch (path)
            {
                // Capture the result at the root level.
                case 1:
                    if (currentKey.equals("result"))
                    {
                        result = value.ownString(true);
                    }
                    break;

                // Capture time and error codes at the next level.
                case 2:
                    if (currentKey.equals("time"))
                    {
                        _time = value.getLong();
                    }
                    else if (currentKey.equals("error"))
                    {
                        error = value.ownString(true);
                    }
                    else if (currentKey.equals("error_detail"))
                    {
                        errorDetail = value.ownString(true);
                    }
                    break;
            }
            return true;
        }

        private void addCurrentTicket()
        {
            // Nothing to add without a ticket handler.
            if (null == ticketHandler)
            {
                return;
            }

            // Get ticket, and make sure it has an id.
            GTicketPrivate ticket = ticketHandler.ticket;
            String id = ticket.getId();
            // Tickets with no id are dropped and are not counted toward lastUpdate.
            if (Helpers.isEmpty(id))
            {
                return;
            }

            // Add ticket to array.
            syncResult.tickets.addElement(ticket);

            // Add ticket to hash of tickets indexed by id.
            syncResult.ticketsById.put(id, ticket);

            // If ticket is mine, compare last update to see if we have the most recent change.
            if (ticket.isMine())
            {
                // lastUpdate is the latest update time over the user's own tickets only.
                syncResult.lastUpdate = Math.max(syncResult.lastUpdate, ticketHandler.lastUpdate);
            }
        }

        private TicketParser.TicketObjectHandler ticketHandler;
    }

    private GBrirotoPrivate _briroto;
    private TicketsResponseHandler handler;
    private boolean includeInvites;
    private long minEndTime;
    private boolean historyRestored;
    private boolean siblingTicketsAllowed;
    private boolean inviteViewersTracking;
}
