/*
 * getLong returns defaultValue for a key that was never stored.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Small values kept by key across runs.
 */
public interface GSharedPreferences extends GCommon
{
    long getLong(String key, long defaultValue);
    void putLong(String key, long value);
}
