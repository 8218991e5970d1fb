package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Searches places.
 */
public interface GPlaceSearchEngine extends GCommon
{
}
