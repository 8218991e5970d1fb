/*
 * Read-only error value; getExtraParam returns a plain Object, so callers must check its type
 * before they use it.
 */
package com.briroto.android.api;

/**
 * An error reported by the server or by the request that failed: its type, the server's error
 * string and details, and an optional extra object.
 */
public interface GServerError
{
    int getType();
    String getError();
    String getErrorDetails();
    Object getExtraParam();
}
