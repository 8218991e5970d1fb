/*
 * Declares the setters the image cache uses to fill in an image as it loads, plus attachCache,
 * which links the image to the cache that serves it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.hal.GDrawablePrivate;

/**
 * Internal side of an image: its URL, hash, state and drawable as set by the image cache.
 */
public interface GImagePrivate extends GImage
{
    void setUrl(String url);
    /**
     * A string hash, kept apart from Object.hashCode.
     */
    String getHashCode();
    void setHashCode(String hashCode);
    void setState(int state);
    void setDrawable(GDrawablePrivate drawable);
    void attachCache(GImageCache cache);
}
