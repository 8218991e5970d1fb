/*
 * Every keychain from HalFactory.openKeychain shares one store, so keys must already be distinct
 * across namespaces.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Secure storage of short strings by key.
 */
public interface GKeychain extends GCommon
{
    boolean save(String key, String value, boolean isPublic);
    String load(String key, boolean isPublic);
    boolean remove(String key, boolean isPublic);
}
