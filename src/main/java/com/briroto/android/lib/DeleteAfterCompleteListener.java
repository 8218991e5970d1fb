package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

class DeleteAfterCompleteListener implements GEventListener
{
    /**
     * Must be called before stop() or any ticket event, since both read _briroto.
     */
    public void start(GBrirotoPrivate briroto)
    {
        //  Cache briroto object.
        _briroto = briroto;
    }

    //  Implementation for a 'stop' method.
    public void stop()
    {
        //  Get all tickets and remove ourselves as listeners.
        GArray<GTicket> tickets = _briroto.getHistoryManager().getTickets();
        // Removes this listener from every ticket in history, including ones it was never attached
        // to.
        int size = tickets.length();
        for(int i=0; i<size; ++i)
        {
            tickets.at(i).removeListener(Helpers.wrapThis(this));
        }
    }

    //  Returns the current deleteAfterComplete mode.
    private int getDeleteAfterCompleteMode()
    {
        return _briroto.getConfig().getDeleteAfterComplete();
    }

    public void attach(GTicketPrivate appTicket)
    {
        //  Attach ourselves as a ticket listener.
        appTicket.addListener(Helpers.wrapThis(this));
    }

    public void detach(GTicketPrivate appTicket)
    {
        //  Detach ourselves as a ticket listener.
        appTicket.removeListener(Helpers.wrapThis(this));
    }

    //  Implementation of ticket completed logic.
    private void onTicketCompleted(GTicket appTicket)
    {
        Helpers.log(1, "[DeleteAfterComplete.ticketCompleted]");

        // Mode 1 deletes at once and mode 2 only logs. Any other mode keeps the ticket. The
        // listener is dropped in every case.
        int mode = getDeleteAfterCompleteMode();
        if(1 == mode)
        {
            Helpers.log(1, "[DeleteAfterComplete.ticketCompleted] Deleting immediately");
            appTicket.deleteTicket();
        }
        else if(2 == mode)
        {
            Helpers.log(1, "[DeleteAfterComplete.ticketCompleted] Scheduling deletion (not yet implemented)");
        }

        //  No longer interested in this ticket.
        appTicket.removeListener(Helpers.wrapThis(this));
    }

    //
    //  GEventListener Implementation
    //

    //  Inform the listener that an event occurred.  The origin and
    //  data parameters are event dependent.
    @Override
    public void eventsOccurred(GBriroto origin, int type, int events, Object data)
    {
        //  Ticket event: completed.
        if(4 == type)
        {
            // Only the 0x4000000 bit of a ticket event is handled, and data must then be the
            // ticket.
            if(0 != (events & 0x4000000))
            {
                GTicket ticket = (GTicket)(GTicketPrivate)data;
                onTicketCompleted(ticket);
            }
        }
    }

    private GBrirotoPrivate _briroto;
}
