/*
 * Every call returns its argument unchanged; H forwards here as well.
 */
package com.briroto.enroute.android.lib;

/**
 * Looks up the layer's fixed strings: names, keys and paths. They are plain text, so each comes back
 * as it was given.
 */
class StringLookup {
    public static String str(String value) {
        return value;
    }
}
