/*
 * Declares one named launch argument.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * A named launch argument. Types: 1 string, 2 int, 3 long, 4 float, 5 double, 6 boolean.
 */
public interface GMethodArgument extends GCommon
{
    int getType();
    String getName();
    /**
     * The value is always a string; getType says how to read it.
     */
    String getValue();
}
