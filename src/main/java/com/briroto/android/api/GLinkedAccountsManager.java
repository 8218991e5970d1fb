/*
 * Holds linked accounts as a GArray of GPrimitive objects. It reads one property of an account
 * chosen by its type, tells whether a given invite can be sent through them, and refreshes the
 * list.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * The accounts of other services (twitter, facebook, evernote) linked to the user's account,
 * through which invites of those types are sent.
 */
public interface GLinkedAccountsManager extends GCommon
{
    GArray<GPrimitive> getAccounts();
    GPrimitive getAccountProperty(String type, String property);
    boolean canSend(GInvite invite);
    void refresh();
}
