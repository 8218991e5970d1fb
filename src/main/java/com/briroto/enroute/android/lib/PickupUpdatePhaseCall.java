/*
 * Names the pickup's phase endpoint from its id and posts the new phase and the notify flag. On
 * success it gives the listener a new Pickup built from the reply, not the pickup passed in.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.enroute.android.api.GPickup;

/**
 * Sets a pickup's phase, telling the customer when notifyUser is set; the listener gets the pickup as the server now has it.
 */
class PickupUpdatePhaseCall extends ApiCall {
    public PickupUpdatePhaseCall(GPickup pickup, String phase, boolean notifyUser, GApiCallListener listener) {
        _pickup = pickup;
        _phase = phase;
        _notifyUser = notifyUser;
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.str("pickup/") + _pickup.getId() + StringLookup.str("/phase");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public GPrimitive post() {
        GPrimitive data = CoreFactory.createPrimitive(2);
        // The phase string goes out as given; nothing here checks it against known phases, so any
        // value is left to the server to accept or refuse.
        data.put(StringLookup.str("phase"), _phase);
        data.put(StringLookup.str("notify"), _notifyUser);
        return data;
    }

    @Override
    public void process(GPrimitive body) {
        _listener.complete(new Pickup(body), null);
    }

    private GPickup _pickup;
    private String _phase;
    private boolean _notifyUser;
}
