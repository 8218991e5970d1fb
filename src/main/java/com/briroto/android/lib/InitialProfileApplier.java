package com.briroto.android.lib;

class InitialProfileApplier
{
}
