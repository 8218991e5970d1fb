/*
 * load reads stored favorites under a prefix. checkFavoritesVersion takes a version string, and
 * updateFavorites replaces the favorites with new data, its version and a time.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GFavoritesManager;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;

/**
 * Internal side of the favorites manager: the stored copy, lifecycle, and syncing by version.
 */
interface GFavoritesManagerPrivate extends GFavoritesManager
{
    void load(GContextHolder contextHolder, String prefix);
    void start(GBrirotoPrivate briroto);
    void stop();
    void checkFavoritesVersion(String version);
    void updateFavorites(GPrimitive data, String version, long time);
}
