package com.briroto.android.lib;

class UrlParser
{
}
