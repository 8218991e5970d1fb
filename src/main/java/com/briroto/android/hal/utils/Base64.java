/*
 * Thin layer over android.util.Base64 that maps the SDK's option bits to platform flags.
 */
package com.briroto.android.hal.utils;

/**
 * Base64 as the SDK exchanges it: standard padding, no line breaks, and an option for the URL-safe
 * alphabet.
 */
public class Base64 {

    /**
     * encodeBytes option: '-' and '_' in place of '+' and '/'.
     */
    public static final int URL_SAFE = 16;

    public static String encodeBytes(byte[] source, int options) {
        int flags = android.util.Base64.NO_WRAP;
        // Only the URL_SAFE bit is read and other option bits are ignored. NO_WRAP always applies.
        if (0 != (options & URL_SAFE)) {
            flags |= android.util.Base64.URL_SAFE;
        }
        return android.util.Base64.encodeToString(source, flags);
    }

    /**
     * Reads either alphabet; line breaks and other white space are skipped.
     *
     * @throws IllegalArgumentException when the text is not Base64
     */
    public static byte[] decode(String text) {
        int flags = android.util.Base64.DEFAULT;
        // The alphabet is chosen by scanning for '-' or '_', which appear only in URL-safe text;
        // text without them is decoded with the standard alphabet. A null text throws
        // NullPointerException here.
        if ((text.indexOf('-') >= 0) || (text.indexOf('_') >= 0)) {
            flags |= android.util.Base64.URL_SAFE;
        }
        return android.util.Base64.decode(text, flags);
    }
}
