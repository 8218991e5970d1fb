/*
 * Gives handlers read access to one scalar token, with getters per type and string access that may
 * intern the text.
 */
package com.briroto.android.lib.json;

/**
 * A scalar value as the parser hands it to a handler; it is only valid during the callback.
 * Types are those of JsonToken: 5 null, 6 string, 7 long, 8 double, 9 true, 10 false.
 */
public interface GJsonPrimitive
{
    int getType();

    long getLong();

    double getDouble();

    boolean getBool();

    /**
     * The value as text (numbers and booleans as written, null as null). With intern set the
     * string is an identifier-like value and is interned.
     */
    String getString(boolean intern);

    /**
     * Same as getString: a copy that the caller keeps after the callback.
     */
    String ownString(boolean intern);
}
