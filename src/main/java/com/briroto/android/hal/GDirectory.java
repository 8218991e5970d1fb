/*
 * Writes and deletes return whether they worked. writeBinary stores only the first len bytes of
 * content, so a larger reused buffer can be passed. getContents lists the folder's entries.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * A folder of files that the SDK stores its state and logs in.
 */
public interface GDirectory extends GCommon
{
    boolean hasFile(String name);
    boolean deleteFile(String name);
    String readText(String path);
    boolean writeText(String fileName, String text);
    byte[] readBinary(String fileName);
    boolean writeBinary(String fileName, byte[] content, int len);
    GVector<String> getContents();
}
