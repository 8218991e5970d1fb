package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Each event carries its socket, so one listener can serve several connections. Received bytes
 * must be copied before messageReceived returns.
 */
public interface GSocketListener extends GCommon
{
    void connected(GSocket socket);
    void failed(GSocket socket);
    void disconnected(GSocket socket);

    /**
     * buffer is reused by the socket: only its first length bytes are valid, until the call returns.
     */
    void messageReceived(GSocket socket, byte[] buffer, int length);
}
