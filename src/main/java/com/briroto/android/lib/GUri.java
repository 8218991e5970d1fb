/*
 * Declares a URI whose scheme decides which provider handles it.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * A content URI; providers are picked by its scheme.
 */
public interface GUri extends GCommon
{
    String getScheme();
}
