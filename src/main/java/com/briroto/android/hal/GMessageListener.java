/*
 * A GSmsReceiver calls it for each message, and also reports the newest time seen. The caller
 * keeps that time and passes it back as lastScanMillis the next time it calls start.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

public interface GMessageListener extends GCommon
{
    /**
     * inbound is true for a message that has just arrived, false for one read from the inbox.
     */
    void messageReceived(boolean inbound, long time, String phoneNumber, String body);

    /**
     * time is that of the latest message seen, from which the next scan starts.
     */
    void lastMessageFound(GCommon context, long time);
}
