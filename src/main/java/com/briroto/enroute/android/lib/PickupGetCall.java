/*
 * Fetches one pickup by id from the relative path pickup/<id> and passes the built Pickup to the
 * listener, with null as the second argument.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;

class PickupGetCall extends ApiCall
{
    public PickupGetCall(String pickupId, GApiCallListener listener)
    {
        _pickupId = pickupId;
        _listener = listener;
    }

    @Override
    public String url()
    {
        StringBuilder builder = new StringBuilder(256);
        builder.append("pickup/").append(_pickupId);
        return builder.toString();
    }

    @Override
    public void process(GPrimitive brirotoPrimitive)
    {
        // A null response makes no call to the listener at all.
        if (null != brirotoPrimitive)
        {
            Pickup pickup = new Pickup(brirotoPrimitive);
            _listener.complete(pickup, null);
        }
    }

    private String _pickupId;
}
