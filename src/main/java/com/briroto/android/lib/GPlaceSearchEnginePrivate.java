/*
 * Declares the start and stop calls that tie the place search engine to an instance.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlaceSearchEngine;

/**
 * Lifecycle of the place search engine, driven by the instance.
 */
public interface GPlaceSearchEnginePrivate extends GPlaceSearchEngine
{
    void start(GBrirotoPrivate briroto);
    void stop();
}
