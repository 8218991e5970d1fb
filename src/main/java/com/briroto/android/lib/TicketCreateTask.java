package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

/**
 * Represents 'createTicket' packet for glympses.
 */
/*package*/ class TicketCreateTask extends ApiRequest
{
    /**
     * Constructs an TicketCreateTask
     * @param briroto Briroto instance
     * @param ticket Ticket to create
     */
    public TicketCreateTask(GBrirotoPrivate briroto, GTicketPrivate ticket)
    {
        _briroto = briroto;
        this.ticket = ticket;
        historyManager = (GHistoryManagerPrivate)briroto.getHistoryManager();
        // Duration and source are captured now. url() sends these values, not later changes on the
        // ticket.
        duration = ticket.getDurationRaw();
        source = ticket.getSource();

        // cache time
        startTime = _briroto.getTime();

        // create new response empty.
        response = new TicketResponse.ResponseHolder();
        responseHandler = response;
    }

    /**
     * Create full url for this request
     * @return Returns full URL excluding host for this request
     */
    @Override
    public boolean url(StringBuilder url)
    {
        // create/duration/source...
        url.append("users/self/create_ticket?properties=true&duration=");
        url.append(duration);

        if (!Helpers.isEmpty(source))
        {
            url.append("&source=");
            // The source is cut to 8 characters before encoding, e.g. "mobileapp1" becomes
            // "mobileap". The field itself is overwritten, so later url() calls reuse the cut
            // value.
            final int maxSourceLen = 8;
            if (maxSourceLen < source.length())
            {
                source = Helpers.substrlen(source, 0, maxSourceLen);
            }
            url.append(Helpers.urlEncode(source));
        }

        return true;
    }

    /**
     * Process response by parsing out json
     */
    @Override
    public boolean process()
    {
        boolean valid = false;

        // on success...
        if (response.result.equals("ok"))
        {
            // validate ticket...
            if (null != response.ticketResponse && !Helpers.isEmpty(response.ticketResponse.ticket.getId()))
            {
                valid = true;
                GTicketPrivate createdTicket = response.ticketResponse.ticket;
                // The local duration is read before the server values are copied in, and phase 2
                // uses it.
                long finalDuration = ticket.getDurationRaw();

                // The server-assigned id replaces the local one.
                ticket.setId(createdTicket.getId());
                ticket.setStartTime(createdTicket.getStartTime());
                ticket.setExpireTime(createdTicket.getExpireTime(), true);
                ticket.setOwner(createdTicket.getOwner());

                // The local properties are kept before they are replaced by the server's, so phase
                // 2 still receives what was set locally.
                GHashtable<Long, GHashtable<String, GDataRow>> currentProperties = ticket.getProperties();
                GHashtable<Long, GHashtable<String, GDataRow>> production = createdTicket.getProperties();
                ticket.setProperties(production);

                historyManager.sendTicketPhase2(ticket, finalDuration, currentProperties);
            }
        }

        // failed.
        if (!valid)
            failWithState(512);

        // done
        return valid;
    }

    /**
     * Retry until the cancellation timeout, if enabled, has passed
     */
    @Override
    public boolean shouldRetry(boolean initial, int attempts)
    {
        if (historyManager.isCancellationTimerEnabled())
        {
            long temp = _briroto.getTime();
            // Retries stop once the elapsed time reaches the timeout, e.g. timeout 30000 with
            // 30000 elapsed. When the timer is disabled, retries continue with no time limit.
            if (temp - startTime >= historyManager.getCancellationTimeout())
                return false;
        }
        return true;
    }

    /**
     * Fail the ticket and reset the response
     */
    @Override
    public void cancel()
    {
        Debug.log(1, "[TicketCreate.cancel]");

        failWithState(1024);

        // A fresh holder means a later attempt parses into empty state, not leftovers from this
        // one.
        response = new TicketResponse.ResponseHolder();
        responseHandler = response;
    }

    /**
     * Throw failure event, and remove ticket
     */
    private void failWithState(int state)
    {
        // Only proceed if briroto object is still valid
        if(!_briroto.isStarted())
            return;

        // This runs only while the platform is started. Otherwise the ticket keeps its state, no
        // event fires and it stays in history.
        ticket.setState(state);
        ticket.eventsOccurred(_briroto, 4, 1048576, ticket);
        historyManager.removeTicket(ticket);
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean userAgent()
    {
        return true;
    }

    private GBrirotoPrivate _briroto;
    private GTicketPrivate ticket;
    private GHistoryManagerPrivate historyManager;

    private long startTime;
    private long duration;
    private String source;

    private TicketResponse.ResponseHolder response;

}
