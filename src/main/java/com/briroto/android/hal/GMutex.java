/*
 * Each block needs a matching unblock before another thread can take the lock.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * A lock that the same thread may take again.
 */
public interface GMutex extends GCommon
{
    void block();
    void unblock();
}
