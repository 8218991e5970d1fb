/*
 * Indexed, iterable, read-only sequence: at takes an index, length gives the count, and clone
 * returns a typed copy.
 */
package com.briroto.android.core;

import java.util.Enumeration;

/**
 * Read-only indexed view of a list of elements.
 */
public interface GArray<T> extends GCommon, Iterable<T>
{
    int length();
    T at(int index);
    Enumeration<T> elements();
    GArray<T> clone();
}
