/*
 * Each call builds a new WebSocket and hands it back as a GWebSocket.
 */
package com.briroto.android.ws;

public class WebSocketFactory
{
    public static GWebSocket createWebSocket()
    {
        return new WebSocket();
    }
}
