/*
 * A Vector given length() and at() so that it fits the SDK's array interface. It also makes
 * removeRange public and clone typed. Like any Vector, every call is synchronized on the vector.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GArray;

import java.util.Collection;
import java.util.Vector;

/**
 * Vector that is also the SDK's array type.
 */
public class GVector<T> extends Vector<T> implements GArray<T>
{
    public GVector()
    {
        super();
    }

    public GVector(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * Copies the elements in the order of the source's iterator.
     */
    public GVector(Collection<? extends T> source)
    {
        super(source);
    }

    @Override
    public int length()
    {
        return size();
    }

    @Override
    public T at(int index)
    {
        // An index outside 0 to length() - 1 throws ArrayIndexOutOfBoundsException.
        return elementAt(index);
    }

    /**
     * Removes the elements from fromIndex up to, not including, toIndex.
     */
    @Override
    public void removeRange(int fromIndex, int toIndex)
    {
        // Vector declares removeRange protected; this override makes it callable from engine code.
        super.removeRange(fromIndex, toIndex);
    }

    /**
     * Shallow copy: the new vector holds the same elements.
     */
    @Override
    @SuppressWarnings("unchecked")
    public GVector<T> clone()
    {
        // The cast holds because Vector.clone creates an object of the same runtime class.
        return (GVector<T>)super.clone();
    }
}
