package com.briroto.android.lib;

class LinkedAccount
{
}
