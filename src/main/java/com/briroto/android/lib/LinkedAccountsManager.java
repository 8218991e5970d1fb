package com.briroto.android.lib;

class LinkedAccountsManager
{
}
