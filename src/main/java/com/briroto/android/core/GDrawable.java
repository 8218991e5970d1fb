package com.briroto.android.core;

/**
 * An image the platform can show or upload.
 */
public interface GDrawable extends GCommon
{
}
