package com.briroto.android.lib;

public interface GLinkedAccountsManagerPrivate extends com.briroto.android.api.GLinkedAccountsManager
{
}
