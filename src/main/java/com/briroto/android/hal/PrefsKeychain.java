/*
 * Stores string values by key in a private SharedPreferences file; the isPublic flag is ignored,
 * and save and remove commit synchronously and return true.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.SharedPreferences;

/** @cond INTERNAL */

/**
 * GKeychain backed by the standard preferences store.
 */
class PrefsKeychain implements GKeychain {
    public static final String PREFS_NAME = "com.briroto.android.v2.keychain";
    private SharedPreferences prefs;

    public PrefsKeychain(Context context)
    {
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = context.getSharedPreferences(PREFS_NAME, 0);
    }

    @Override
    public boolean save(String key, String value, boolean isPublic) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit() writes before returning, so a following load() sees the value.
        editor.commit();
        return true;
    }

    @Override
    public String load(String key, boolean isPublic) {
        // Null when the key was never saved or has been removed.
        return prefs.getString(key, null);
    }

    @Override
    public boolean remove(String key, boolean isPublic) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
        return true;
    }
}
/** @endcond */
