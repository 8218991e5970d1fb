package com.briroto.android.lib;

class FavoritesManagerImpl
{
}
