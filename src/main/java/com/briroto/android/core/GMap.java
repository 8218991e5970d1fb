/*
 * Keyed lookup where get takes any Object as the key and keys enumerates the keys.
 */
package com.briroto.android.core;

import java.util.Enumeration;

/**
 * Read-only view of a keyed table.
 */
public interface GMap<K, V> extends GCommon
{
    V get(Object key);
    Enumeration<K> keys();
}
