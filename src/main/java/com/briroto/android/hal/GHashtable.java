/*
 * Adds nothing to Hashtable's behavior, so every call is synchronized and null keys or values are
 * rejected as in any Hashtable.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GMap;

import java.util.Hashtable;

/**
 * Hashtable that is also the SDK's map type.
 */
public class GHashtable<K, V> extends Hashtable<K, V> implements GMap<K, V>
{
    public GHashtable()
    {
        super();
    }

    public GHashtable(int initialCapacity)
    {
        super(initialCapacity);
    }
}
