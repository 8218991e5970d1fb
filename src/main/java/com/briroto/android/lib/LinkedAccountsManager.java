/*
 * Tracks three linked accounts, one for each of the invite types 4, 5 and 10, through a small
 * state cycle. refresh() marks each account 1 and posts a LinkedAccountRefreshRequest carrying its
 * current data. refreshComplete stores new data and sets state 3, while refreshFailed copies a
 * failed record's state and error. Only state 3 counts as usable for getAccounts,
 * getAccountProperty and canSend. start() must supply the briroto before refresh() does anything,
 * and stop() clears it so later refreshes return at once.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Keeps one account per invite type that goes through a linked service (4 twitter, 5 facebook,
 * 10 evernote). Each refresh asks the server for every account not being refreshed already; the
 * server answers with the account, or that it is not linked.
 */
class LinkedAccountsManager implements GLinkedAccountsManagerPrivate
{
    public LinkedAccountsManager()
    {
        // The list holds exactly these three entries for the manager's lifetime; findAccount
        // returns null for any other type.
        _accounts = new GVector<GLinkedAccountPrivate>();
        _accounts.addElement(new LinkedAccount(InviteImpl.typeName(4)));
        _accounts.addElement(new LinkedAccount(InviteImpl.typeName(5)));
        _accounts.addElement(new LinkedAccount(InviteImpl.typeName(10)));
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        refresh();
    }

    @Override
    public void stop()
    {
        _briroto = null;
    }

    /**
     * The linked accounts, as the server describes them.
     */
    @Override
    public GArray<GPrimitive> getAccounts()
    {
        GVector<GPrimitive> accounts = new GVector<GPrimitive>();
        for (int i = 0, count = _accounts.size(); i < count; ++i)
        {
            GLinkedAccountPrivate account = _accounts.elementAt(i);
            // An account in state 3 with null data is skipped, so the result can hold fewer than
            // three entries and is empty before any refresh completes.
            if ((3 == account.getState()) && (null != account.getData()))
            {
                accounts.addElement(account.getData());
            }
        }
        return accounts;
    }

    /**
     * Null unless an account of the type is linked and has the property.
     */
    @Override
    public GPrimitive getAccountProperty(String type, String property)
    {
        GLinkedAccountPrivate account = findAccount(type);
        if ((null == account) || (3 != account.getState()) || (null == account.getData()))
        {
            return null;
        }
        return account.getData().get(property);
    }

    @Override
    public boolean canSend(GInvite invite)
    {
        GLinkedAccountPrivate account = findAccount(InviteImpl.typeName(invite.getType()));
        // Only the state is checked, not the data, so a state 3 account with null data still
        // allows sending.
        return (null != account) && (3 == account.getState());
    }

    @Override
    public void refresh()
    {
        if ((null == _briroto) || !_briroto.isStarted())
        {
            return;
        }
        for (int i = 0, count = _accounts.size(); i < count; ++i)
        {
            GLinkedAccountPrivate account = _accounts.elementAt(i);
            // State 1 marks a request already out for this account; skipping it keeps at most one
            // request per account in flight.
            if (1 == account.getState())
            {
                continue;
            }
            account.setState(1);
            // The account's current data goes with the request; for an account never refreshed it
            // is null.
            _briroto.getServerPost().invokeEndpoint(new LinkedAccountRefreshRequest(_briroto, account, account.getData()), true);
        }
    }

    @Override
    public void refreshComplete(GLinkedAccountPrivate linkedAccount, GPrimitive account)
    {
        linkedAccount.setData(account);
        // Clearing the error keeps an earlier failure from outliving a successful refresh.
        linkedAccount.setError(null);
        linkedAccount.setState(3);
    }

    /**
     * The failed refresh's state and error replace the account's; an account that is not linked
     * keeps no data.
     */
    @Override
    public void refreshFailed(GLinkedAccountPrivate linkedAccount, GLinkedAccountPrivate failed)
    {
        // Data is kept for any failed state other than 5, so the old data survives such a failure,
        // although getAccounts hides it because the state is no longer 3.
        linkedAccount.setState(failed.getState());
        linkedAccount.setError(failed.getError());
        if (5 == failed.getState())
        {
            linkedAccount.setData(null);
        }
    }

    private GLinkedAccountPrivate findAccount(String type)
    {
        for (int i = 0, count = _accounts.size(); i < count; ++i)
        {
            GLinkedAccountPrivate account = _accounts.elementAt(i);
            if (Helpers.safeEquals(account.getType(), type))
            {
                return account;
            }
        }
        return null;
    }

    private GBrirotoPrivate _briroto;
    private GVector<GLinkedAccountPrivate> _accounts;
}
