/*
 * Counts how many times each value has been added, keeping a Long per key in a hash table. A key
 * is removed as soon as its count reaches zero, so keys() lists only values with a positive count.
 * addAll and removeAll run increment or decrement on each element of an array.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GHashtable;

import java.util.Enumeration;

class RefCounter<T> implements GCommon
{
    public RefCounter()
    {
        _counts = new GHashtable<T, Long>();
    }

    public void addAll(GArray<T> array)
    {
        int count = array.length();
        for (int i = 0; i < count; ++i)
        {
            increment(array.at(i));
        }
    }

    public void removeAll(GArray<T> array)
    {
        int count = array.length();
        for (int i = 0; i < count; ++i)
        {
            decrement(array.at(i));
        }
    }

    public void clear()
    {
        _counts.clear();
    }

    public int increment(T val)
    {
        Long count = _counts.get(val);
        long newCount = ((null != count) ? (count + 1) : 1);
        _counts.put(val, newCount);
        return (int)newCount;
    }

    public int decrement(T val)
    {
        Long count = _counts.get(val);
        if (null == count)
        {
            // Decrementing an untracked value changes nothing and returns -1. For example, after
            // increment(x) twice, decrement(x) returns 1 and a second decrement returns 0 and
            // removes x.
            return -1;
        }
        --count;
        if (0 == count)
        {
            _counts.remove(val);
        }
        else
        {
            _counts.put(val, count);
        }
        return (int)(long)count;
    }

    public int count(T val)
    {
        Long count = _counts.get(val);
        return ((null != count) ? (int)(long)count : 0);
    }

    public Enumeration<T> keys()
    {
        return _counts.keys();
    }

    private GHashtable<T, Long>  _counts;
}
