/*
 * A geo trigger made of TriggerData (id, name, ticket, auto-send, time constraint), an optional
 * circular region and a transition code. The full constructor creates the region with the
 * trigger's id. encode and decode store the trigger data at the top level, the region as an "rgn"
 * subobject and the transition under "trns", so the two methods must keep these keys in step.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Helpers;

class RegionGeoTrigger implements GGeoTrigger
{
    /**
     * Used before decode: no region, and a transition of 2 until decode overwrites it.
     */
    public RegionGeoTrigger()
    {
        _triggerData = new TriggerData(1);
        _transition = 2;
    }

    public RegionGeoTrigger(String name, boolean autoSend, GTicket ticket, GLatLng center, double radius, int transition)
    {
        _triggerData = new TriggerData(1, name, autoSend, ticket);
        // center must be non-null; the region takes its latitude and longitude, the radius and the
        // id held by TriggerData.
        _region = CoreFactory.createRegion(center.getLatitude(), center.getLongitude(), radius, _triggerData.getId());
        _transition = transition;
    }

    public String getId()
    {
        return _triggerData.getId();
    }

    public String getName()
    {
        return _triggerData.getName();
    }

    public int getType()
    {
        return _triggerData.getType();
    }

    public GTimeConstraint getTimeConstraint()
    {
        return _triggerData.getTimeConstraint();
    }

    public boolean autoSend()
    {
        return _triggerData.autoSend();
    }

    public GTicket getTicket()
    {
        return _triggerData.getTicket();
    }

    public GRegion getRegion()
    {
        return _region;
    }

    public int getTransition()
    {
        return _transition;
    }

    public void encode(GPrimitive output, int flags)
    {
        // Trigger fields share the output object with "rgn" and "trns", so TriggerData must not
        // use those keys.
        _triggerData.encode(output, flags);

        // Encode region if we have one.
        if (null != _region)
        {
            // Encode a new subobject.
            GPrimitive subobject = CoreFactory.createPrimitive(2);
            _region.encode(subobject, flags);
            output.put(Helpers.staticString("rgn"), subobject);
        }

        // Always encode the transition type.
        output.put(Helpers.staticString("trns"), _transition);
    }

    /**
     * A region is rebuilt only when "rgn" is present; otherwise any earlier _region is kept. The
     * NaN placeholder region is overwritten by its own decode, and the transition is read as a
     * long and narrowed to int.
     */
    public void decode(GPrimitive input)
    {
        _triggerData.decode(input);

        // Create a region if we have one.
        GPrimitive subobject = input.get(Helpers.staticString("rgn"));
        if (null != subobject)
        {
            _region = CoreFactory.createRegion(Double.NaN, Double.NaN, Double.NaN, null);
            _region.decode(subobject);
        }

        // Decode the transition type.
        _transition = (int)input.getLong(Helpers.staticString("trns"));
    }

    private TriggerData _triggerData;
    private GRegion _region;
    private int _transition;
}
