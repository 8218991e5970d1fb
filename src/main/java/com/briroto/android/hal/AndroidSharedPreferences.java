/*
 * Stores long values under string keys in an app-private Android preferences file chosen by name;
 * instances built with the same name read and write the same file.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * GSharedPreferences over one private preferences file per name.
 */
class AndroidSharedPreferences implements GSharedPreferences
{
    private final SharedPreferences _prefs;

    public AndroidSharedPreferences(Context context, String name)
    {
        _prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public long getLong(String key, long defaultValue)
    {
        // Returns defaultValue when the key was never written.
        return _prefs.getLong(key, defaultValue);
    }

    /**
     * Written synchronously, so the value survives a crash right after.
     */
    @Override
    public void putLong(String key, long value)
    {
        _prefs.edit().putLong(key, value).commit();
    }
}
