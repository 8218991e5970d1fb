package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Same request as its base, but sent to tickets/append_diagnostics and always without extra
 * parameters.
 */
class AppendDiagnosticsEndpoint extends TicketAppendDataEndpoint
{
    //  Constructor
    public AppendDiagnosticsEndpoint(GBrirotoPrivate briroto, String tid, GPrimitive data)
    {
        //  Call base.
        super(briroto, tid, data);
    }

    //  Override for URL implementation.
    @Override
    public boolean url(StringBuilder buf)
    {
        //  Append action.
        buf.append("tickets/append_diagnostics");

        //  Append tickets.
        boolean empty = Helpers.isEmpty(ticketIds);
        if(!empty)
        {
            buf.append("?ids=");
            buf.append(ticketIds);
        }

        return !empty;
    }

    //  Provide last-ditch filtering at the endpoint level. (Expensive, to be used if the job isn't first in line.)
    @Override
    public int shouldAdd(GApiEndpoint testrequest)
    {
        // Always 0, unlike the base, whatever the other request is.
        return 0;
    }
}
