/*
 * Sends an expire request for one ticket and applies the server's answer to it. The response JSON
 * is read by the nested handler, which stores each known key as it is parsed. process then sets
 * the ticket's expire time from end_time on success, or to just before now when the server reports
 * incorrect_state. cancel replaces the handler so a later attempt starts from an empty response.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.lib.json.GJsonPrimitive;

/**
 * Represents 'expire' packet for glympses.
 */
/*package*/ class TicketExpireTask extends ApiRequest
{
    /**
     * Constructs an TicketExpireTask
     * @param briroto Briroto instance
     * @param ticket Ticket to expire
     */
    public TicketExpireTask(GBrirotoPrivate briroto, GTicket ticket)
    {
        _briroto = briroto;
        this.ticket = (GTicketPrivate) ticket;

        response = new ExpireResponse();
        responseHandler = response;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tickets/");
        url.append(ticket.getId());
        url.append("/expire");

        return false;
    }

    /**
     * Process response, we should have an end_time set
     */
    @Override
    public boolean process()
    {
        boolean result = false;
        // Only an ok result returns true; a nonzero end_time is applied, and an ok without
        // end_time leaves the expire time unchanged.
        if (response.result.equals("ok"))
        {
            if (response.endTime != 0)
            {
                ticket.setExpireTime(response.endTime, true);
            }
            result = true;
        }
        else if (response.error.equals("incorrect_state"))
        {
            // On incorrect_state the ticket is marked expired one unit before now, e.g. a time of
            // 5000 becomes 4999, yet false is still returned.
            long time = _briroto.getTime();
            time -= 1L;
            ticket.setExpireTime(time, true);
        }
        return result;
    }

    /**
     * Reset the response
     */
    @Override
    public void cancel()
    {
        response = new ExpireResponse();
        responseHandler = response;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    /**
     * Ticket expire response holder
     */
    private static class ExpireResponse extends JsonResponseHandler
    {
        public ExpireResponse()
        {
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive primitive)
        {
            // Values are matched on the key currently being parsed; unknown keys are ignored and
            // parsing continues.
            if (currentKey.equals("result"))
            {
                result = primitive.ownString(true);
            }
            else if (currentKey.equals("end_time"))
            {
                endTime = primitive.getLong();
            }
            else if (currentKey.equals("time"))
            {
                _time = primitive.getLong();
            }
            else if (currentKey.equals("error"))
            {
                error = primitive.ownString(true);
            }
            else if (currentKey.equals("error_detail"))
            {
                errorDetail = primitive.ownString(true);
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            // Leaving the depth-1 object hands parsing back to the previous handler.
            if (1 == depth)
                handlerStack.popHandler();

            return true;
        }

        /**
         * Stays 0 when the response has no end_time, which process treats as absent.
         */
        public long endTime = 0;
    }

    private GBrirotoPrivate _briroto;
    private GTicketPrivate ticket;
    private ExpireResponse response;
}
