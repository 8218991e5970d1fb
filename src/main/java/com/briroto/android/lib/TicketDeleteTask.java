package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

/**
 * Represents 'delete' packet for glympses.
 */
/*package*/ class TicketDeleteTask extends ApiRequest
{
    /**
     * Constructs an TicketDeleteTask
     * @param briroto Briroto instance
     * @param ticket Ticket to delete
     */
    public TicketDeleteTask(GBrirotoPrivate briroto, GTicket ticket)
    {
        _briroto = briroto;
        this.ticket = (GTicketPrivate) ticket;
        // The state is changed as soon as the task is built, before any request is sent. process()
        // moves it to 256.
        this.ticket.setState(128);

        response = new EchoResponse();
        responseHandler = response;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tickets/");
        url.append(ticket.getId());
        url.append("/delete");

        return false;
    }

    /**
     * Process response
     */
    @Override
    public boolean process()
    {
        // The response is not inspected. The state change and the history removal happen on every
        // call.
        ticket.setState(256);

        // if the ticket is attached to a platform, remove it from the history too
        if (null != ticket.getBriroto())
        {
            // The history manager comes from this task's platform, not from the ticket's own
            // getBriroto().
            GHistoryManagerPrivate historyManager = (GHistoryManagerPrivate) _briroto.getHistoryManager();
            historyManager.removeTicket(ticket);
        }

        return true;
    }

    @Override
    public void cancel()
    {
        // A fresh response means a later attempt does not see data from this one.
        response = new EchoResponse();
        responseHandler = response;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private GBrirotoPrivate _briroto;
    private GTicketPrivate ticket;
    private EchoResponse response;
}
