/*
 * Extends GHandoffProviderPrivate with the ticket fields a provider disables and a callback that
 * reports a detected flight.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * A handoff provider that detects its own session, such as a flight, and reports it.
 */
interface HandoffProvider2 extends GHandoffProviderPrivate
{
    int getDisabledTicketFields();
    void onFlightDetected(String token, GPrimitive profile, boolean validData);
}
