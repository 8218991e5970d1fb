package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;


/**
 * Posts a JSON payload to tickets/append_data for the ids in ticketIds. The response starts as an
 * empty EchoResponse until the server reply replaces it.
 */
class TicketAppendDataEndpoint extends ApiRequest
{
    //  Constructor
    public TicketAppendDataEndpoint(GBrirotoPrivate briroto, String tid, GPrimitive pl)
    {
        //  Call base.
        super();

        //  Set briroto object.
        _briroto = briroto;

        //  Store parameters.
        ticketIds = tid;
        payload = pl;

        //  Create response entity and set. It is initially a bogus response
        //  and should be overwritten when response is received from the server.
        response = new EchoResponse();
        responseHandler = response;
    }

    //  Constructor
    public TicketAppendDataEndpoint(GBrirotoPrivate briroto, String tid, GPrimitive pl, GHashtable<String, GPrimitive> parameters)
    {
        //  Call base.
        super();

        //  Set briroto object.
        _briroto = briroto;

        //  Store parameters.
        ticketIds = tid;
        payload = pl;
        // Only this constructor sets extraParams. The other leaves it null, which makes shouldAdd
        // return 0.
        extraParams = parameters;

        //  Create response entity and set. It is initially a bogus response
        //  and should be overwritten when response is received from the server.
        response = new EchoResponse();
        responseHandler = response;
    }

    //  Provide last-ditch filtering at the endpoint level. (Expensive, to be used if the job isn't first in line.)
    @Override
    public int shouldAdd(GApiEndpoint testrequest)
    {
        // Returns 3 only when all of these hold: both requests have equal ids, both carry extra
        // parameters, and both hold the same keys with equal values. Otherwise it returns 0.
        int ret = 0;
        if(testrequest instanceof TicketAppendDataEndpoint)
        {
            TicketAppendDataEndpoint ttest = (TicketAppendDataEndpoint) testrequest;
            if(Helpers.safeEquals(ticketIds, ttest.ticketIds))
            {
                //  Ticket ids are the same, but if there are different extra parameters, don't add
                if(extraParams != null && ttest.extraParams != null && extraParams.equals(ttest.extraParams))
                {
                    //  Everything in this checks out.
                    ret = 3;
                }
            }
        }
        return ret;
    }

    //  Override for URL implementation.
    @Override
    public boolean url(StringBuilder buf)
    {
        //  Append action.
        buf.append("tickets/append_data");

        //  Append tickets.
        boolean empty = Helpers.isEmpty(ticketIds);
        if(!empty)
        {
            buf.append("?ids=");
            // Ids are appended as given, without URL encoding.
            buf.append(ticketIds);
        }

        // False when there are no ids, e.g. a null or empty tid.
        return !empty;
    }

    //  Override for POST implementation.
    @Override
    public String post()
    {
        //  Return post string.
        String ret = cachedPost;
        // The payload is serialized once and then reused, but an empty result is redone on the
        // next call. For example, 10 payload entries reserve 1280 chars. payload must be non-null.
        if(Helpers.isEmpty(ret))
        {
            ret = JsonSerializer.toString(payload, payload.size() * 128);
            cachedPost = ret;
        }
        return ret;
    }

    //  Override for processing response.
    @Override
    public boolean process()
    {
        boolean ret = false;
        // Any status other than "ok" reports failure.
        if(response.result.equals("ok"))
        {
            //  Let the server post remember the events.
            GServerPost sp = _briroto.getServerPost();
            sp.rememberEvents(1024);
            ret = true;
        }
        return ret;
    }

    //  Override to reset the response.
    @Override
    public void cancel()
    {
        //  Reset the response entity.
        response = new EchoResponse();
        // Drops any received reply, so a later process() starts from a fresh response.
        responseHandler = response;
    }

    //  Override for method type.
    @Override
    public int methodType()
    {
        return 2;
    }

    private String cachedPost;
    protected GBrirotoPrivate _briroto;
    protected String ticketIds;
    protected GPrimitive payload;
    protected EchoResponse response;
    protected GHashtable<String, GPrimitive> extraParams;
}
