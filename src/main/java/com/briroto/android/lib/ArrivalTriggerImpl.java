/*
 * Arrival trigger that pairs a generic TriggerData of type 4 with a monitored ticket and a config
 * primitive. All trigger interface calls go to baseTrigger. The monitored ticket is held both as
 * an object and as its id. decode restores only the id, and the ticket object stays null until
 * setMonitoredTicket supplies it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Arrival trigger that watches a monitored ticket.
 */
class ArrivalTriggerImpl implements GArrivalTriggerPrivate
{
    private GPrimitive config;
    private GTicket monitoredTicket;
    private String monitoredTicketId;
    private TriggerData baseTrigger;

    /**
     * Used before decode; every field besides the base trigger stays null until decode fills it.
     */
    public ArrivalTriggerImpl()
    {
        // 4 is the arrival trigger type
        baseTrigger = new TriggerData(4);
    }

    /**
     * monitoredTicket must be non-null, because its id is read right away.
     */
    public ArrivalTriggerImpl(String name,
                              boolean autoSend,
                              GTicket ticket,
                              GTicket monitoredTicket,
                              GPrimitive config)
    {
        baseTrigger = new TriggerData(4, name, autoSend, ticket);
        this.monitoredTicket = monitoredTicket;
        this.monitoredTicketId = monitoredTicket.getId();
        this.config = config;
    }

    ////////////////////////////////////////////////////////////
    // GTrigger Implementation
    ////////////////////////////////////////////////////////////

    public String getId()
    {
        return baseTrigger.getId();
    }

    public String getName()
    {
        return baseTrigger.getName();
    }

    public int getType()
    {
        return baseTrigger.getType();
    }

    public GTimeConstraint getTimeConstraint()
    {
        return baseTrigger.getTimeConstraint();
    }

    public boolean autoSend()
    {
        return baseTrigger.autoSend();
    }

    public GTicket getTicket()
    {
        return baseTrigger.getTicket();
    }

    ////////////////////////////////////////////////////////////
    // GArrivalTrigger Implementation
    ////////////////////////////////////////////////////////////

    public GTicket getMonitoredTicket()
    {
        return monitoredTicket;
    }

    ////////////////////////////////////////////////////////////
    // GArrivalTriggerPrivate Implementation
    ////////////////////////////////////////////////////////////

    public GPrimitive getConfig()
    {
        return config;
    }

    public String getMonitoredTicketId()
    {
        return monitoredTicketId;
    }

    /**
     * monitoredTicketId is not updated here. encode prefers the attached ticket's id, so a
     * differing stored id is seen only through getMonitoredTicketId.
     */
    public void setMonitoredTicket(GTicket monitoredTicket)
    {
        this.monitoredTicket = monitoredTicket;
    }

    ////////////////////////////////////////////////////////////
    // GEntityPrivate Implementation
    ////////////////////////////////////////////////////////////

    public void encode(GPrimitive destination, int flags)
    {
        // The id is read from the attached ticket, or from monitoredTicketId after decode, when no
        // ticket object is attached yet.
        baseTrigger.encode(destination, flags);
        // The config is written under "cfg" exactly as held.
        destination.put(Helpers.staticString("cfg"), config);
        String id = (null != monitoredTicket) ? monitoredTicket.getId() : monitoredTicketId;
        if (null != id)
        {
            destination.put(Helpers.staticString("mntrtckt"), id);
        }
    }

    /**
     * Restores the base fields, the config and the monitored id under the keys encode writes. The
     * monitored ticket object is left as it was, which is null on a fresh instance.
     */
    public void decode(GPrimitive source)
    {
        baseTrigger.decode(source);
        config = source.get(Helpers.staticString("cfg"));
        monitoredTicketId = source.getString(Helpers.staticString("mntrtckt"));
    }
}
