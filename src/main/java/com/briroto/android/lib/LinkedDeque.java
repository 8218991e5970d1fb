/*
 * Keeps cache entries in a doubly linked list and hands each new node back to the caller, so a
 * caller holding a node can later unlink it in constant time through removeNode without searching.
 * The public add and remove methods delegate to private link and unlink helpers. Those helpers
 * keep _head, _tail and _count consistent: an empty list has both ends null and a count of zero. A
 * removed node has its value and links cleared, so it no longer refers to the list or its
 * neighbours.
 */
package com.briroto.android.lib;

class LinkedDeque<T> implements CacheOrder<T> 
{
    /**
     * Links are typed as the CacheNode interface so the unlink helpers work on any CacheNode, but
     * this class only ever creates Node instances.
     */
    private static class Node<Y> implements CacheNode<Y>
    {
        public Node(CacheNode<Y> prev, Y value, CacheNode<Y> next) 
        {
            _value = value;
            _next = next;
            _prev = prev;
        }

        @Override
        public Y getValue()
        {
            return _value;
        }

        @Override
        public CacheNode<Y> getNext()
        {
            return _next;
        }

        @Override
        public CacheNode<Y> getPrev()
        {
            return _prev;
        }

        @Override
        public void setValue(Y value)
        {
            _value = value;
        }

        @Override
        public void setNext(CacheNode<Y> node)
        {
            _next = node;
        }

        @Override
        public void setPrev(CacheNode<Y> node)
        {
            _prev = node;
        }

        private Y           _value;
        private CacheNode<Y> _next;
        private CacheNode<Y> _prev;
    }

    @Override
    public CacheNode<T> addFirst(T obj)
    {
        return linkFirst(obj);
    }

    @Override
    public CacheNode<T> addLast(T obj)
    {
        return linkLast(obj);
    }

    @Override
    public CacheNode<T> getFirst() 
    {
        return _head;
    }

    @Override
    public CacheNode<T> getLast() 
    {
        return _tail;
    }

    /**
     * The node must currently be linked into this deque, because unlinkNode relies on its prev and
     * next links to update _head, _tail and _count.
     */
    @Override
    public void removeNode(CacheNode<T> node)
    {
        unlinkNode(node);
    }

    @Override
    public void removeFirst() 
    {
        CacheNode<T> node = _head;
        if (node != null) {
            unlinkFirst(node);
        }
    }

    @Override
    public void removeLast() 
    {
        CacheNode<T> node = _tail;
        if (node != null) {
            unlinkLast(node);
        }
    }

    /**
     * Walks from the head and removes only the first match, using equals, or a null check when obj
     * is null. Example: in [a, b, a], remove(a) unlinks the head and leaves [b, a].
     */
    @Override
    public boolean remove(T obj) 
    {
        if (obj == null) {
            for (CacheNode<T> p = _head; p != null; p = p.getNext()) {
                if (p.getValue() == null) {
                    unlinkNode(p);
                    return true;
                }
            }
        } else {
            for (CacheNode<T> p = _head; p != null; p = p.getNext()) {
                if (obj.equals(p.getValue())) {
                    unlinkNode(p);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void removeAll() 
    {
        // The next link is read before the node is cleared; clearing first would end the walk
        // after one node.
        for (CacheNode<T> x = _head; x != null; ) {
            CacheNode<T> next = x.getNext();
            x.setValue(null);
            x.setNext(null);
            x.setPrev(null);
            x = next;
        }
        _head = _tail = null;
        _count = 0;
    }

    @Override
    public int size() 
    {
        return _count;
    }

    /**
     * Example: on an empty deque the new node becomes both head and tail; otherwise the old head's
     * prev is pointed back at it.
     */
    private CacheNode<T> linkFirst(T obj) 
    {
        final CacheNode<T> first = _head;
        final CacheNode<T> node = new Node<T>(null, obj, first);
        _head = node;
        if (first == null) {
            _tail = node;
        } else {
            first.setPrev(node);
        }    
        ++_count;    
        return node;
    }

    private CacheNode<T> linkLast(T obj) 
    {
        final CacheNode<T> last = _tail;
        final CacheNode<T> node = new Node<T>(last, obj, null);
        _tail = node;
        if (last == null) {
            _head = node;
        } else {
            last.setNext(node);
        }
        ++_count;
        return node;
    }

    /**
     * unlinkFirst and unlinkLast require the node to be the current head or tail; removeFirst and
     * removeLast pass _head and _tail only after a null check.
     */
    private T unlinkFirst(CacheNode<T> node) 
    {
        final T element = node.getValue();
        final CacheNode<T> next = node.getNext();
        node.setValue(null);
        node.setNext(null);
        _head = next;
        if (next == null) {
            _tail = null;
        } else {
            next.setPrev(null);
        }
        --_count;    
        return element;
    }

    private T unlinkLast(CacheNode<T> node) 
    {
        final T element = node.getValue();
        final CacheNode<T> prev = node.getPrev();
        node.setValue(null);
        node.setPrev(null);
        _tail = prev;
        if (prev == null) {
            _head = null;
        } else {
            prev.setNext(null);
        }
        --_count;
        return element;
    }

    /**
     * A middle node's neighbours are joined to each other, and an end node moves _head or _tail to
     * its neighbour. Example: unlinking b from [a, b, c] sets a.next to c and c.prev to a, clears
     * b, and drops the count from 3 to 2.
     */
    private T unlinkNode(CacheNode<T> node) 
    {
        final T element = node.getValue();
        final CacheNode<T> next = node.getNext();
        final CacheNode<T> prev = node.getPrev();
        if (prev == null) {
            _head = next;
        } else {
            prev.setNext(next);
            node.setPrev(null);
        }
        if (next == null) {
            _tail = prev;
        } else {
            next.setPrev(prev);
            node.setNext(null);
        }
        node.setValue(null);
        --_count;
        return element;
    }

    private CacheNode<T>    _head;
    private CacheNode<T>    _tail;
    private int             _count = 0;
}
