package com.briroto.android.lib;

public interface GBatteryManagerPrivate extends com.briroto.android.api.GBatteryManager
{
}
