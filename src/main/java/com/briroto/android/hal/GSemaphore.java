/*
 * acquire blocks the calling thread while no permit is left, then takes one.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Counts permits: acquire() waits for one, notify(count) adds count.
 */
public interface GSemaphore extends GCommon
{
    void acquire();
    void notify(int count);
}
