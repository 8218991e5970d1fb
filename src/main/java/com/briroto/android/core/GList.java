/*
 * Iterable list with a length, its last element and an Enumeration over all its elements.
 */
package com.briroto.android.core;

import java.util.Enumeration;

/**
 * Ordered list read from the front or the back.
 */
public interface GList<T> extends GCommon, Iterable<T>
{
    int length();
    T getLast();
    Enumeration<T> elements();
}
