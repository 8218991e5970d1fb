package com.briroto.android.lib;

public interface GFavoritesManagerPrivate extends com.briroto.android.api.GFavoritesManager
{
}
