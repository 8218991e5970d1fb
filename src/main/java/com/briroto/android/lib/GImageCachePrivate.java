/*
 * Declares the instance-driven lifecycle of the image cache and exposes its download queue.
 */
package com.briroto.android.lib;

/**
 * Lifecycle of the image cache, driven by the instance.
 */
public interface GImageCachePrivate extends GImageCache
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);
    GJobQueue getJobQueue();
    /**
     * Lets the cache shed memory when the system runs low.
     */
    void onLowMemory();
}
