/*
 * Declares a key-to-object cache that can drop entries when memory is low.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * In-memory cache of objects by key.
 */
interface GMemoryCache extends GCommon
{
    /**
     * Named extract, so a caller should not assume the entry stays cached.
     */
    GCommon extract(String key);
    void cache(String key, GCommon value);
    void remove(String key);
    void onLowMemory();
}
