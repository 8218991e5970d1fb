/*
 * Declares a read-only view of one text message with its direction, time, address and text.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * A text message seen on the device, sent or received.
 */
public interface GTextMessage extends GCommon
{
    boolean isReceived();
    long getTime();
    String getAddress();
    String getText();
}
