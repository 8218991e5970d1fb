package com.briroto.android.hal;

import com.briroto.android.core.GDrawable;

/**
 * An image that can be scaled and compressed into an upload buffer.
 */
public interface GDrawablePrivate extends GDrawable
{
    /**
     * mode 1 fits the width, 2 the height, 3 both, keeping the aspect ratio. With scale false the
     * image keeps its size.
     */
    void setScale(boolean scale, int mode, int width, int height);

    /**
     * format 0 JPEG, 1 PNG, 2 WEBP; quality 0 to 100.
     */
    void setCompression(int format, int quality);

    /**
     * Encodes the image into the buffer with the current settings.
     */
    boolean compress();

    /**
     * Null until compress() has succeeded.
     */
    byte[] getBuffer();
}
