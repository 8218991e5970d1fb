package com.briroto.android.lib;

class BatteryManagerImpl
{
}
