package com.briroto.android.lib;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Trigger of type 5 that pairs the base trigger data with a place and an optional config
 * primitive.
 */
class DepartureTrigger implements GDepartureTriggerPrivate
{
    //  Constructor
    public DepartureTrigger()
    {
        //  Create base trigger data.
        base = new TriggerData(5);
    }

    //  Constructor
    public DepartureTrigger(String tid, boolean autoSend, GTicket ticket, GPlace location, GPrimitive config)
    {
        //  Create base trigger data.
        base = new TriggerData(5, tid, autoSend, ticket);
        // location must be null or implement GPlacePrivate, or the cast throws ClassCastException.
        this.location = (GPlacePrivate)location;
        this.config = config;
    }

    //  Returns unique id for this trigger instance.
    @Override
    public String getId()
    {
        return base.getId();
    }

    //  Returns user specified name for this trigger instance.
    @Override
    public String getName()
    {
        return base.getName();
    }

    //  Type of condition defined by the trigger
    @Override
    public int getType()
    {
        return base.getType();
    }

    //  Constraint which must me fulfilled for trigger to activate.
    @Override
    public GTimeConstraint getTimeConstraint()
    {
        return base.getTimeConstraint();
    }

    //  Returns true if the trigger activation should result in the
    //  ticket automatically being sent, false otherwise.
    @Override
    public boolean autoSend()
    {
        return base.autoSend();
    }

    //  Returns the ticket associated with this trigger instance. If auto-send
    //  is enabled, the trigger ticket id will match that of this ticket.
    @Override
    public GTicket getTicket()
    {
        return base.getTicket();
    }

    //  Trigger location.
    @Override
    public GPlace getLocation()
    {
        return location;
    }

    //  Trigger specific config.
    @Override
    public GPrimitive getConfig()
    {
        return config;
    }

    //  Updates the trigger location.
    @Override
    public void setLocation(GPlace location)
    {
        this.location = (GPlacePrivate)location;
    }

    //
    //  GEncodeable Interface
    //

    //  Serialize the object into GHAL primitive.
    @Override
    public void encode(GPrimitive dst, int mode)
    {
        base.encode(dst, mode);
        // cfg is written even when config is null. loc is written only when a location is set.
        dst.put(Helpers.staticString("cfg"), config);
        if(location != null)
        {
            GPrimitive l = CoreFactory.createPrimitive(2);
            location.encode(l, mode);
            dst.put(Helpers.staticString("loc"), l);
        }
    }

    //  Initialize object from provided GHAL primitive.
    @Override
    public void decode(GPrimitive src)
    {
        base.decode(src);
        // config is always replaced from the source. location is replaced only when "loc" is
        // present; otherwise the previous one stays.
        config = src.get(Helpers.staticString("cfg"));
        GPrimitive l = src.get(Helpers.staticString("loc"));
        if(l != null)
        {
            // Placeholder place whose fields are filled by decode below.
            location = new LocationPlace(0.0, 0.0, Helpers.staticString(""));
            location.decode(l);
        }
    }

    private TriggerData base;
    private GPlacePrivate location;
    private GPrimitive config;
}
