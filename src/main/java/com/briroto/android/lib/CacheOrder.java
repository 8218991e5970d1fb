/*
 * Declares the list operations a cache uses to track access order: insert at either end, read
 * either end, remove by node, by value or from either end, clear, and count.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Access order of cache keys, most recent first. add returns the node so it can be unlinked
 * directly later.
 */
interface CacheOrder<T> extends GCommon
{
    CacheNode<T> addFirst(T obj);
    CacheNode<T> addLast(T obj);
    CacheNode<T> getFirst();
    CacheNode<T> getLast();
    void removeNode(CacheNode<T> node);
    void removeFirst();
    void removeLast();
    boolean remove(T obj);
    void removeAll();
    int size();
}
