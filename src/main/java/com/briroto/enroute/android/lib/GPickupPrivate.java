/*
 * Gives the library write access to a pickup: it can merge in another copy or set the phase, agent
 * id and customer ticket. PickupTicketListener sets the ticket.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.enroute.android.api.GPickup;

public interface GPickupPrivate extends GPickup {
    void merge(GPickup pickup);
    void setPhase(String phase);
    void setAgentId(long agentId);
    void setCustomerTicket(GTicket ticket);
}
