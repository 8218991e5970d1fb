package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * Represents 'complete' packet for glympses.
 */
/*package*/ class TicketCompleteTask extends TicketAppendDataEndpoint
{
    protected GTicketPrivate ticket;

    /**
     * Constructs an TicketCompleteTask
     * @param briroto Briroto instance
     * @param ticket Ticket to send
     * @param data Payload
     */
    public TicketCompleteTask(
        GBrirotoPrivate briroto,
        GTicketPrivate ticket,
        GPrimitive data)
    {
        super(briroto, ticket.getId(), data);

        this.ticket = ticket;
    }

    /**
     * Process response
     */
    @Override
    public boolean process()
    {
        // Base processing always runs first, before the result is checked.
        super.process();

        // on success...
        if (response.result.equals("ok"))
        {
            ticket.setCompleted();
        }

        // This returns true whatever the result. Only an "ok" result marks the ticket completed.
        return true;
    }

    @Override
    public int shouldAdd(GApiEndpoint other)
    {
        return 0;
    }

}
