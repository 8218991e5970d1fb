/*
 * Trigger tied to a single time value. A TriggerData built with type 2 supplies the id, name,
 * constraint, auto-send flag and ticket through delegating getters, and this class adds only the
 * time. encode writes the trigger data and then a time entry into the same GPrimitive, and decode
 * reads both back, so an encoded trigger round-trips.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class TimedTrigger implements GChronoTrigger
{
    /**
     * The time stays 0 until decode sets it.
     */
    public TimedTrigger()
    {
        triggerData = new TriggerData(2);
    }

    public TimedTrigger(String name, boolean sendOnTrigger, GTicket ticket, long triggerTime)
    {
        triggerData = new TriggerData(2, name, sendOnTrigger, ticket);
        _time = triggerTime;
    }

    @Override
    public String getId() {
        return triggerData.getId();
    }

    @Override
    public String getName() {
        return triggerData.getName();
    }

    @Override
    public int getType() {
        return triggerData.getType();
    }

    @Override
    public GTimeConstraint getTimeConstraint() {
        return triggerData.getTimeConstraint();
    }

    @Override
    public boolean autoSend() {
        return triggerData.autoSend();
    }

    @Override
    public GTicket getTicket() {
        return triggerData.getTicket();
    }

    @Override
    public long getTime() {
        return _time;
    }

    @Override
    public void encode(GPrimitive o, int options)
    {
        triggerData.encode(o, options);
        o.put(Helpers.staticString("time"), _time);
    }

    @Override
    public void decode(GPrimitive o)
    {
        triggerData.decode(o);
        _time = o.getLong(Helpers.staticString("time"));
    }

    private long _time;
    private TriggerData triggerData;
}
