/*
 * Names the pickup's complete endpoint from its id and sends no body of its own.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.enroute.android.api.GPickup;

/**
 * Completes a pickup; the listener gets the pickup as the server now has it.
 */
class PickupCompleteCall extends ApiCall {
    public PickupCompleteCall(GPickup pickup, GApiCallListener listener) {
        _pickup = pickup;
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.str("pickup/") + _pickup.getId() + StringLookup.str("/complete");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public void process(GPrimitive body) {
        // A new Pickup is built from the reply; the pickup passed in supplies only its id and is
        // not updated.
        _listener.complete(new Pickup(body), null);
    }

    private GPickup _pickup;
}
