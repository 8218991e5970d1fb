package com.briroto.android.lib;

class WifiManagerImpl
{
}
