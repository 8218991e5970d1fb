package com.briroto.android.lib;

class ServerPostImpl
{
}
