/*
 * Requests an organization's pickups, sorted by order ascending and filtered to either completed
 * or not-completed ones. It hands them to the listener as a vector of Pickup objects, with null as
 * the second argument.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GPickup;

class PickupListCall extends ApiCall
{
    public PickupListCall(GOrganization org, boolean getComplete, GApiCallListener listener)
    {
        _org = org;
        _completed = getComplete;
        _listener = listener;
    }

    @Override
    public String url()
    {
        StringBuilder builder = new StringBuilder(256);
        builder.append("org/");
        builder.append(Helpers.toString(_org.getId()));
        builder.append("/pickups?sort_by=order&sort_mode=asc");
        // For example, getComplete true and organization id 7 give
        // org/7/pickups?sort_by=order&sort_mode=asc&state=completed.
        if (_completed)
        {
            builder.append("&state=completed");
        }
        else
        {
            builder.append("&state=not_completed");
        }
        return builder.toString();
    }

    @Override
    public void process(GPrimitive response)
    {
        // A missing "pickups" key still completes the listener, with an empty vector. When the key
        // is present, the vector is presized to the array's size.
        GPrimitive dataObj = response.get(H.str("pickups"));
        if (null != dataObj)
        {
            GVector<GPickup> pickups = new GVector<GPickup>(dataObj.size());
            for (GPrimitive pickupPrimitive : dataObj.getArray())
            {
                pickups.addElement(new Pickup(pickupPrimitive));
            }
            _listener.complete(pickups, null);
        }
        else
        {
            GVector<GPickup> pickups = new GVector<GPickup>();
            _listener.complete(pickups, null);
        }
    }

    private GOrganization _org;
    private boolean _completed;
}
