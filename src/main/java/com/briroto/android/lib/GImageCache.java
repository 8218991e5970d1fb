/*
 * Declares the two calls images make on the shared cache: asking for an image to be loaded, and
 * storing a drawable under its URL.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GDrawablePrivate;

/**
 * Shared source of image data: a memory cache of drawables by URL in front of a download queue.
 * Images attach to it and load through it.
 */
public interface GImageCache extends GCommon
{
    void loadImage(GImagePrivate image);
    void cacheDrawable(String url, GDrawablePrivate drawable);
}
