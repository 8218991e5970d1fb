package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * The user's favorites, kept in sync with the server.
 */
public interface GFavoritesManager extends GCommon
{
}
