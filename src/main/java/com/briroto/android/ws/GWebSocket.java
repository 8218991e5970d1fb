package com.briroto.android.ws;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;

/**
 * A WebSocket connection (RFC 6455) whose events reach a GWebSocketListener.
 */
public interface GWebSocket extends GCommon
{
    /**
     * Connects to a ws:// or wss:// URL; the outcome comes through the listener.
     */
    void open(String url, GWebSocketListener listener);
    void close();
    void send(String string);
    void send(byte[] data);

    /**
     * The handler that connected, disconnected and failed are posted to; without one they come on
     * the socket's own thread.
     */
    void setStateHandler(GHandler handler);

    /**
     * The handler that received messages are posted to; without one they come on the socket's own
     * thread.
     */
    void setDataHandler(GHandler handler);

    /**
     * With validation, a text message that is not valid UTF-8 fails the connection.
     */
    void validateUtf8(boolean validateUtf8);
}
