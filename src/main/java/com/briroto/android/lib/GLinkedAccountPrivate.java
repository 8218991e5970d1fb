/*
 * Declares one linked account as the linked accounts manager tracks it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GServerError;
import com.briroto.android.core.GPrimitive;

/**
 * One linked account: its type, its state (1 refreshing, 2 failed, 3 linked, 5 not linked), the
 * error of the last refresh and the account as the server last described it.
 */
interface GLinkedAccountPrivate
{
    String getType();
    int getState();
    void setState(int state);
    GServerError getError();
    void setError(GServerError error);
    /**
     * Holds the account as the server's data describes it, replaced on each refresh.
     */
    GPrimitive getData();
    void setData(GPrimitive data);
}
