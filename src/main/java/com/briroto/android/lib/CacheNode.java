/*
 * Declares a node of a doubly linked list that holds one value and can be read or relinked in both
 * directions.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * A node of a cache's access order list.
 */
interface CacheNode<T> extends GCommon
{
    T getValue();
    CacheNode<T> getNext();
    CacheNode<T> getPrev();
    void setValue(T value);
    void setNext(CacheNode<T> node);
    void setPrev(CacheNode<T> node);
}
