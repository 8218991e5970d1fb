/*
 * Declares how the engine drives the linked accounts manager and reports the outcome of each
 * account refresh to it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GLinkedAccountsManager;
import com.briroto.android.core.GPrimitive;

/**
 * Internal side of the linked accounts manager: lifecycle and the outcomes of the refreshes.
 */
interface GLinkedAccountsManagerPrivate extends GLinkedAccountsManager
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void refreshComplete(GLinkedAccountPrivate linkedAccount, GPrimitive account);
    /**
     * Receives both the account being refreshed and the failed record.
     */
    void refreshFailed(GLinkedAccountPrivate linkedAccount, GLinkedAccountPrivate failed);
}
