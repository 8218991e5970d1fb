package com.briroto.android.lib;

class SinkFinder
{
}
