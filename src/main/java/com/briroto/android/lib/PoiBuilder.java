/*
 * Builds a point of interest by changing a private instance, either a new PoiImpl or a clone of a
 * given POI. getPoi hands that instance out only after a label, name and location are all set.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAddress;
import com.briroto.android.api.GPoi;
import com.briroto.android.api.GPoiBuilder;
import com.briroto.android.core.GLatLng;

public class PoiBuilder implements GPoiBuilder
{
    public PoiBuilder(GPoi ref)
    {
        if (null == ref)
        {
            poi = new PoiImpl();
        }
        else
        {
            // ref must implement GPoiPrivate, or the cast throws ClassCastException. The setters
            // then change the clone, not ref.
            poi = ((GPoiPrivate)ref).clone();
        }
    }

    //
    // Public Methods
    //

    @Override
    public void setLocation(GLatLng location)
    {
        poi.setLocation(location);
    }

    @Override
    public void setAddress(GAddress address)
    {
        poi.setAddress(address);
    }

    @Override
    public void setName(String name)
    {
        poi.setName(name);
    }

    @Override
    public void setLabel(String label)
    {
        poi.setLabel(label);
    }

    @Override
    public void setProviderId(String providerId)
    {
        poi.setProviderId(providerId);
    }

    @Override
    public void setExternalId(String eid)
    {
        poi.setExternalId(eid);
    }

    @Override
    public GPoi getPoi()
    {
        // Returns null until all three required fields are set. Address, provider id and external
        // id are optional.
        if ((null == poi.getLabel()) ||
            (null == poi.getName()) ||
            (null == poi.getLocation()))
        {
            return null;
        }
        // The builder's own instance is returned, so setter calls after this still change it.
        return poi;
    }

    //
    // Private Data
    //

    private GPoiPrivate poi;
}
