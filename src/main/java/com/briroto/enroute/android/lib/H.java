/*
 * Adds nothing of its own: every call passes straight through to StringLookup.str.
 */
package com.briroto.enroute.android.lib;

/**
 * Short form of {@link StringLookup} used by the JSON readers.
 */
class H {
    public static String str(String value) {
        return StringLookup.str(value);
    }
}
