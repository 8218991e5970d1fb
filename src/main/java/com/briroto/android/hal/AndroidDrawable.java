/*
 * Holds one Bitmap together with scale and compression settings; compress() applies the settings
 * and stores the bytes, which getBuffer() then returns. Changing either setting drops the stored
 * bytes, so getBuffer() gives null until compress() runs again. Scaling happens in scaled() on
 * every compress and never replaces the held bitmap.
 */
package com.briroto.android.hal;

import android.graphics.Bitmap;

import com.briroto.android.lib.Debug;

import java.io.ByteArrayOutputStream;

/**
 * A bitmap that the SDK can show, or scale and compress into a buffer for upload. Without any
 * settings, compress() keeps the size and writes a JPEG of quality 80.
 */
public class AndroidDrawable implements GDrawablePrivate
{
    private Bitmap _bitmap;
    private boolean _scale = false;
    private int _scaleMode;
    private int _width;
    private int _height;
    /**
     * Index into compress's format table: 0 JPEG, 1 PNG, 2 WEBP; any other value falls back to
     * JPEG.
     */
    private int _format = 0;
    private int _quality = 80;
    /**
     * Result of the last successful compress; null at first and after any change to the settings.
     */
    private byte[] _buffer;

    public AndroidDrawable(Bitmap bitmap)
    {
        _bitmap = bitmap;
    }

    public Bitmap getBitmap()
    {
        return _bitmap;
    }

    @Override
    public void setScale(boolean scale, int mode, int width, int height)
    {
        _scale = scale;
        _scaleMode = mode;
        _width = width;
        _height = height;
        // Clearing the buffer keeps getBuffer from returning bytes made with the old settings;
        // setCompression does the same.
        _buffer = null;
    }

    @Override
    public void setCompression(int format, int quality)
    {
        _format = format;
        _quality = quality;
        _buffer = null;
    }

    @Override
    public boolean compress()
    {
        if (null == _bitmap)
        {
            return false;
        }
        try
        {
            Bitmap source = _scale ? scaled() : _bitmap;
            Bitmap.CompressFormat[] formats = { Bitmap.CompressFormat.JPEG, Bitmap.CompressFormat.PNG, Bitmap.CompressFormat.WEBP };
            // For example, _format 1 picks PNG, while -1 or 3 fall back to index 0, JPEG.
            Bitmap.CompressFormat format = formats[((_format >= 0) && (_format < formats.length)) ? _format : 0];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // _quality is passed on unchecked; when compress reports false, _buffer keeps its
            // previous value.
            if (!source.compress(format, _quality, out))
            {
                return false;
            }
            _buffer = out.toByteArray();
            return true;
        }
        catch (Throwable t)
        {
            // Any Throwable, including one raised while scaling, is logged and turned into false.
            Debug.ex(t, false);
            return false;
        }
    }

    @Override
    public byte[] getBuffer()
    {
        return _buffer;
    }

    /**
     * Shrinks the bitmap to fit the bounds of the mode (1 width, 2 height, 3 both), keeping its
     * aspect ratio; a bitmap that already fits is kept. For example 640x480 in 320x320 (mode 3)
     * gives 320x240.
     */
    private Bitmap scaled()
    {
        int w = _bitmap.getWidth();
        int h = _bitmap.getHeight();
        double ratio = 1.0;
        // A bound counts only when its bit is set in the mode, it is positive and the bitmap
        // exceeds it; the smaller ratio wins so that both bounds hold, and mode 0 therefore always
        // keeps the size.
        if ((0 != (_scaleMode & 1)) && (_width > 0) && (w > _width))
        {
            ratio = Math.min(ratio, (double) _width / w);
        }
        if ((0 != (_scaleMode & 2)) && (_height > 0) && (h > _height))
        {
            ratio = Math.min(ratio, (double) _height / h);
        }
        // When no bound applies or the bitmap already fits, the held bitmap itself is returned,
        // not a copy.
        if (ratio >= 1.0)
        {
            return _bitmap;
        }
        // Sizes are rounded, then held at 1 so a thin image never scales to zero: 1000x2 with a
        // width bound of 100 gives ratio 0.1 and 100x0.2, and the height rounds to 0 and is raised
        // to 1.
        int sw = Math.max(1, (int) Math.round(w * ratio));
        int sh = Math.max(1, (int) Math.round(h * ratio));
        // The last argument, true, asks createScaledBitmap to filter while scaling.
        return Bitmap.createScaledBitmap(_bitmap, sw, sh, true);
    }
}
