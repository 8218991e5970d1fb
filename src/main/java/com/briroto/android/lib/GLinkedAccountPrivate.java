package com.briroto.android.lib;

interface GLinkedAccountPrivate
{
}
