/*
 * open returns before the connection exists. Its outcome arrives as connected or failed on the
 * listener, after which write and close apply.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * A TCP connection whose outcome and data reach a GSocketListener.
 */
public interface GSocket extends GCommon
{
    void open(String host, String port, boolean secure, GSocketListener listener);
    void close();
    void write(byte[] buffer);
}
