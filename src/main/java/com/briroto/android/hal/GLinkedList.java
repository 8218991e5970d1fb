/*
 * A LinkedList given length() and a legacy Enumeration view so that it fits the SDK's list
 * interface. Unlike GVector, it is not synchronized.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GList;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;

/**
 * Linked list that is also the SDK's list type.
 */
public class GLinkedList<T> extends LinkedList<T> implements GList<T>
{
    @Override
    public int length()
    {
        return size();
    }

    @Override
    public Enumeration<T> elements()
    {
        // The enumeration walks this list directly. Adding or removing elements during the walk
        // makes the underlying iterator throw ConcurrentModificationException.
        return Collections.enumeration(this);
    }
}
