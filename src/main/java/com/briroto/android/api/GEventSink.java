/*
 * Keeps listeners and context values; its eventsOccurred has the same signature as
 * GEventListener's.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;

import java.util.Enumeration;

/**
 * An object that fires events to its listeners and carries context values keyed by long.
 */
public interface GEventSink
{
    boolean addListener(GEventListener listener);
    boolean removeListener(GEventListener listener);
    GArray<GEventListener> getListeners();
    void eventsOccurred(GBriroto briroto, int type, int code, Object target);
    /**
     * Context values are keyed by long; getContextKeys enumerates the keys, and deriveContext
     * takes another sink.
     */
    boolean hasContext(long key);
    void associateContext(long key, Object value);
    Object getContext(long key);
    void clearContext(long key);
    Enumeration<Long> getContextKeys();
    void deriveContext(GEventSink sink);
}
