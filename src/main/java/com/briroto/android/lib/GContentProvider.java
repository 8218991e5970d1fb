/*
 * A provider is used only for URIs where isMatches holds; load returns the content as a GCommon.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Loads the content that a URI names, for the URIs it matches.
 */
public interface GContentProvider extends GCommon
{
    boolean isMatches(GUri uri);
    GCommon load(GUri uri);
    void stop();
}
