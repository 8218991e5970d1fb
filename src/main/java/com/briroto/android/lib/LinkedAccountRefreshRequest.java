/*
 * Asks the server to refresh one of the user's linked accounts, addressing it by its URL-encoded
 * type, and reports the outcome to the linked-accounts manager. When the status is "ok" and the
 * reply carries an account, the manager receives refreshComplete with that account. Otherwise a
 * new LinkedAccount of the same type is built in state 2, given a ServerError picked from the
 * error string, and passed to refreshFailed, and process() returns false.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class LinkedAccountRefreshRequest extends LinkedAccountRequest
{
    public LinkedAccountRefreshRequest(GBrirotoPrivate briroto, GLinkedAccountPrivate linkedAccount, GPrimitive packet)
    {
        super(briroto, linkedAccount, packet, false);
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("users/self/linked_accounts/");
        builder.append(Helpers.urlEncode(type));
        builder.append("/refresh");
        return false;
    }

    @Override
    public boolean process()
    {
        GLinkedAccountsManagerPrivate linkedAccountsManager = (GLinkedAccountsManagerPrivate)_briroto.getLinkedAccountsManager();
        // Both conditions are required: an "ok" status without an account is handled on the
        // failure path.
        if (response.status.equals("ok") && null != response.account) {
            linkedAccountsManager.refreshComplete(linkedAccount, response.account);
            return true;
        }

        // Error mapping: "invalid_argument" gives code 2, "not_linked" gives code 7 and also moves
        // the state from 2 to 5, "link_mismatch" gives 5, "link_failed" gives 4, and any other
        // string gives 1; each error keeps the server's error and detail text.
        GLinkedAccountPrivate account = new LinkedAccount(linkedAccount.getType());
        account.setState(2);
        if (response.error.equals("invalid_argument")) {
            account.setError(new ServerError(2,
                    response.error, response.detail));

        } else if (response.error.equals("not_linked")) {
            account.setState(5);
            account.setError(new ServerError(7,
                    response.error, response.detail));

        } else if (response.error.equals("link_mismatch")) {
            account.setError(new ServerError(5,
                    response.error, response.detail));

        } else if (response.error.equals("link_failed")) {
            account.setError(new ServerError(4,
                    response.error, response.detail));

        } else {
            account.setError(new ServerError(1,
                    response.error, response.detail));
        }
        linkedAccountsManager.refreshFailed(linkedAccount, account);

        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }
}
