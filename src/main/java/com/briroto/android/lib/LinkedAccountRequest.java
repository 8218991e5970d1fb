package com.briroto.android.lib;

abstract class LinkedAccountRequest extends ApiRequest
{
}
