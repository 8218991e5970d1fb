/*
 * Puts text on the device clipboard.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

public interface GClipboard extends GCommon
{
    void copy(String text);
}
