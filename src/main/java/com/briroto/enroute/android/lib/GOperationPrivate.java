/*
 * Gives the library write access to an operation: it can merge in another copy or set the state,
 * ticket and invite code. SessionTickets uses setTicket.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.enroute.android.api.GOperation;

public interface GOperationPrivate extends GOperation {
    void merge(GOperation operation);
    void setState(int state);
    void setTicket(GTicket ticket);
    void setInviteCode(String code);
}
