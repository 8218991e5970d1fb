/*
 * Serves image loads from a URL-keyed memory cache and falls back to background downloads. start
 * builds a ThreadedJobQueue on the instance handler and starts it. loadImage hands a cached
 * drawable straight to the image or queues an ImageDownloadJob, and cacheDrawable stores drawables
 * under their URL. stop tears the queue down and nulls the instance, after which loadImage does
 * nothing.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;

/**
 * Keeps recently loaded drawables in an LRU memory cache keyed by URL and downloads the others on
 * its own job queue, which exists only between start and stop.
 */
class ImageCacheImpl implements GImageCachePrivate
{
    public ImageCacheImpl()
    {
        // Trimmed back to 32 entries once 40 are held.
        _memoryCache = new LruMemoryCache(32, 40);
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        _jobQueue = new ThreadedJobQueue(_briroto.getHandler());
        _jobQueue.start(2);
    }

    @Override
    public void stop()
    {
        // StaticConfig decides whether running requests are cut off.
        _jobQueue.stop(StaticConfig.canAbortNetworkRequest());
        _jobQueue = null;
        // Stopping also gives the memory cache its low-memory treatment.
        _memoryCache.onLowMemory();
        _briroto = null;
    }

    @Override
    public void setActive(boolean active)
    {
        // Before start or after stop there is no queue, and the call does nothing.
        if (null != _jobQueue)
        {
            _jobQueue.setActive(active);
        }
    }

    @Override
    public GJobQueue getJobQueue()
    {
        return _jobQueue;
    }

    @Override
    public void onLowMemory()
    {
        _memoryCache.onLowMemory();
    }

    /**
     * A drawable already in memory is handed over at once with state 2 and event (7, 1);
     * otherwise the image is downloaded from its URL. Images without a URL, and any image while
     * the cache is stopped, are left as they are.
     */
    @Override
    public void loadImage(GImagePrivate image)
    {
        String url = image.getUrl();
        if ((null == _briroto) || Helpers.isEmpty(url))
        {
            return;
        }

        // A hit is served at once on the calling thread; a miss queues a download.
        GDrawablePrivate drawable = (GDrawablePrivate)_memoryCache.extract(url);
        if (null != drawable)
        {
            image.setDrawable(drawable);
            image.setState(2);
            image.eventsOccurred(_briroto, 7, 1, image);
            return;
        }

        _jobQueue.addJob(new ImageDownloadJob(_briroto, image, url, null));
    }

    @Override
    public void cacheDrawable(String url, GDrawablePrivate drawable)
    {
        // Empty URLs and null drawables are not cached.
        if (Helpers.isEmpty(url) || (null == drawable))
        {
            return;
        }
        _memoryCache.cache(url, drawable);
    }

    private GBrirotoPrivate _briroto;
    private GJobQueue _jobQueue;
    private GMemoryCache _memoryCache;
}
