/*
 * Declares the saved places store. Its load is separate from start because the store is read
 * before any instance attaches to it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GContextHolder;

/**
 * Keeps the user's places in storage. Like the messages manager it loads from the context and
 * prefix when first requested, before any start.
 */
public interface GPlacesManager extends GCommon
{
    void load(GContextHolder contextHolder, String contentsPath);
    void start(GBriroto briroto);
    /**
     * stop detaches the store from the instance.
     */
    void stop();
}
