package com.briroto.android.api;

public interface GBatteryManager extends GEventSink
{
}
