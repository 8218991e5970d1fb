package com.briroto.android.api;

public interface GFavoritesManager extends GEventSink
{
}
