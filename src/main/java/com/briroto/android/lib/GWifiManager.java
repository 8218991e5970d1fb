package com.briroto.android.lib;

public interface GWifiManager
{
}
