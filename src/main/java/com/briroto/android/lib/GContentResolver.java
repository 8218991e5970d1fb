/*
 * A resolver is itself a provider, so one resolver can be registered inside another.
 */
package com.briroto.android.lib;

/**
 * Hands each URI to the first registered provider that matches it.
 */
public interface GContentResolver extends GContentProvider
{
    void registerProvider(GContentProvider provider);
}
