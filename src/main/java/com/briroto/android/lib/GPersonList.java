/*
 * Declares the read side of one search result: the query, the span limit and the people found.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;

/**
 * The people that match a search query, at most span of them (all when span is 0 or less).
 * Each new result is announced as event (15, 1) with the list.
 */
public interface GPersonList extends GEventSink
{
    String getQuery();
    /**
     * For example, a span of 5 keeps at most five people.
     */
    int getSpan();
    GArray<GPerson> getPeople();
}
