package com.briroto.android.ws;

import com.briroto.android.core.GCommon;

public interface GWebSocketListener extends GCommon
{
    void connected(GWebSocket socket);

    /**
     * The connection that was open has ended.
     */
    void disconnected(GWebSocket socket);

    /**
     * error: 1 the server could not be reached, 2 it refused the WebSocket handshake, 3 it broke
     * the protocol.
     */
    void failed(GWebSocket socket, int error);

    void messageReceived(GWebSocket socket, String message);
    void messageReceived(GWebSocket socket, byte[] data);
}
