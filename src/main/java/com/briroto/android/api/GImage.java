/*
 * Event sink over one image addressed by URL, where load() and unload() move it between the states
 * listed on the interface and getDrawable gives the loaded drawable.
 */
package com.briroto.android.api;

import com.briroto.android.core.GDrawable;

/**
 * An image known by its URL. States: 0 not loaded, 1 loading, 2 loaded, 3 failed. A change of the
 * loaded drawable fires event (7, 1).
 */
public interface GImage extends GEventSink
{
    String getUrl();
    int getState();
    GDrawable getDrawable();
    boolean load();
    void unload();
}
