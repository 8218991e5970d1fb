package com.briroto.android.api;

public interface GLinkedAccountsManager extends GEventSink
{
}
