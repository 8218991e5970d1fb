/*
 * Puts text on the system clipboard as a plain-text clip labelled "Briroto"; when the clipboard
 * service is unavailable, the text is dropped without an error.
 */
package com.briroto.android.hal;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

class Clipboard implements GClipboard
{
    private final Context _context;

    public Clipboard(Context context)
    {
        _context = context;
    }

    @Override
    public void copy(String text)
    {
        ClipboardManager manager = (ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (null != manager)
        {
            manager.setPrimaryClip(ClipData.newPlainText("Briroto", text));
        }
    }
}
