/*
 * lastScanMillis is a time that a previous run reported through lastMessageFound. Messages older
 * than it are not read again.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Reads the messages in the device's inbox since a given time, then those that arrive.
 */
public interface GSmsReceiver extends GCommon
{
    void start(long lastScanMillis, GMessageListener listener);
    void stop();
}
