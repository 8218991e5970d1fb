/*
 * save writes a GPrimitive, load reads one back and remove drops the stored one.
 */
package com.briroto.android.core;

/**
 * One stored primitive, kept in a file.
 */
public interface GStorageUnit extends GCommon
{
    void save(GPrimitive data);
    GPrimitive load();
    void remove();
}
