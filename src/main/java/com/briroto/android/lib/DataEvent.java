/*
 * Pairs one ticket with the data rows recorded for it and hands both back unchanged through the
 * GDataEvent getters.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataEvent;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

class DataEvent implements GDataEvent
{
    //  Constructor
    public DataEvent(GTicket ticket, GVector<GDataRow> properties)
    {
        // Both arguments are kept as given with no null check, so either getter may return null.
        _ticket = ticket;
        _properties = properties;
    }

    //  Returns the ticket on which this data occurred.
    @Override
    public GTicket getTicket()
    {
        return _ticket;
    }

    //  Properties for this event.
    @Override
    public GArray<GDataRow> getProperties()
    {
        // Returns the stored vector itself, typed as its GArray supertype.
        return _properties;
    }

    private GTicket _ticket;
    private GVector<GDataRow> _properties;
}
