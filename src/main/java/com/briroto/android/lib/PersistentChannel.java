/*
 * Wraps a web socket that reconnects on its own after drops. open stores the URL and outer
 * listener and connects. Each connect builds a fresh socket from WebSocketFactory and reapplies
 * the saved handlers and UTF-8 setting. ChannelListener receives the inner socket's events and
 * forwards them to the outer listener with this channel as the source. On disconnect or failure, a
 * RetryTimer is posted to _handler after a BackoffTimer delay, and a successful connect resets
 * that delay. close clears the outer listener, which also silences any callbacks still arriving
 * from an old socket.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Helpers;
import com.briroto.android.ws.GWebSocket;
import com.briroto.android.ws.GWebSocketListener;
import com.briroto.android.ws.WebSocketFactory;

public class PersistentChannel implements GWebSocket
{
    //
    // Public Methods
    //

    public PersistentChannel(GHandler handler)
    {
        _handler = handler;
        backOff = new BackoffTimer();
    }

    @Override
    public void open(String url, GWebSocketListener listener)
    {
        // opened is never reset, so a second call does nothing, including a call made after close.
        if (opened)
        {
            return;
        }
        active = true;
        opened = true;
        this.url = url;
        this.listener = listener;
        connect();
    }

    @Override
    public void close()
    {
        // If the channel is not active, do nothing
        if (!active)
        {
            return;
        }

        // Clear out all hooks and data so we cannot reopen
        active = false;
        if (null != socket)
        {
            socket.close();
            socket = null;
        }
        if (null != retryTask)
        {
            _handler.cancel(retryTask);
            retryTask = null;
        }
        // ChannelListener treats a null listener as closed and ignores all later socket events.
        listener = null;
    }

    @Override
    public void send(String string)
    {
        // Between a disconnect and the next retry there is no socket, so sends made in that window
        // are dropped.
        if (null != socket)
        {
            socket.send(string);
        }
    }

    @Override
    public void send(byte[] data)
    {
        if (null != socket)
        {
            socket.send(data);
        }
    }

    @Override
    public void setStateHandler(GHandler handler)
    {
        // Saved so that sockets created by later reconnects get the same handler.
        stateHandler = handler;
        if (null != socket)
        {
            socket.setStateHandler(handler);
        }
    }

    @Override
    public void setDataHandler(GHandler handler)
    {
        dataHandler = handler;
        if (null != socket)
        {
            socket.setDataHandler(handler);
        }
    }

    @Override
    public void validateUtf8(boolean validateUtf8)
    {
        // Only sockets created by a later connect read this flag. The current socket keeps its
        // setting.
        this.validateUtf8 = validateUtf8;
    }

    //
    // Private Methods
    //

    private void connect()
    {
        socket = WebSocketFactory.createWebSocket();
        // The settings are applied before open so that events raised while opening already reach
        // the handlers.
        socket.validateUtf8(validateUtf8);
        if (null != stateHandler)
        {
            socket.setStateHandler(stateHandler);
        }
        if (null != dataHandler)
        {
            socket.setDataHandler(dataHandler);
        }
        socket.open(url, new ChannelListener(Helpers.<PersistentChannel>wrapThis(this)));
    }

    /**
     * Only ChannelListener.disconnected calls this, and that method has already checked that the
     * listener is non-null.
     */
    protected void onDisconnected()
    {
        // No channel anymore
        socket = null;

        // Tell them we have disconnected while we wait to retry
        listener.disconnected(Helpers.<GWebSocket>wrapThis(this));

        // Schedule a retry
        retryTask = new RetryTimer(Helpers.<PersistentChannel>wrapThis(this));
        // Each call takes the next back-off delay, so repeated failures wait longer until
        // connected resets the timer.
        _handler.postDelayed( retryTask, backOff.getNextBackOffMillis() );
    }

    public void performRetry()
    {
        // Cleared before reconnecting so the next disconnect is handled and not taken for a
        // duplicate.
        retryTask = null;
        connect();
    }

    //
    // Nested Classes
    //

    private static class ChannelListener implements GWebSocketListener
    {
        private PersistentChannel channel;

        public ChannelListener(PersistentChannel channel)
        {
            this.channel = channel;
        }

        @Override
        public void connected(GWebSocket socket)
        {
            // If we are no longer open, do not do anything
            if (null == channel.listener)
            {
                return;
            }

            // Reset our back off
            channel.connected = true;
            channel.backOff.reset();

            // Notify that we are now connected
            channel.listener.connected(channel);
        }

        @Override
        public void disconnected(GWebSocket socket)
        {
            // If we are not open or not in a normal state, do not do anything
            if ((null == channel.listener) || (null != channel.retryTask))
            {
                return;
            }

            // Cleanup
            channel.connected = false;
            channel.onDisconnected();
        }

        @Override
        public void failed(GWebSocket socket, int error)
        {
            // Do the same thing as if we disconnected
            disconnected(socket);
        }

        @Override
        public void messageReceived(GWebSocket socket, String message)
        {
            // If we are open, forward it through
            if (null != channel.listener)
            {
                channel.listener.messageReceived(channel, message);
            }
        }

        @Override
        public void messageReceived(GWebSocket socket, byte[] data)
        {
            // If we are open, forward it through
            if (null != channel.listener)
            {
                channel.listener.messageReceived(channel, data);
            }
        }
    }

    private static class RetryTimer implements Runnable
    {
        private PersistentChannel channel;

        public RetryTimer(PersistentChannel channel)
        {
            this.channel = channel;
        }

        @Override
        public void run()
        {
            // Logs at level 3 before reconnecting.
            Debug.log(3, "PersistedChannel.RetryTimer.run");
            channel.performRetry();
        }
    }

    private String url;
    private GWebSocketListener listener;
    private GWebSocket socket;
    private boolean active = false;
    private boolean opened = false;
    private boolean validateUtf8 = false;
    private GHandler stateHandler;
    private GHandler dataHandler;
    private GHandler _handler;
    private RetryTimer retryTask;

    /**
     * Set by ChannelListener on connect and disconnect. It is not read within this class.
     */
    protected boolean connected = false;
    private BackoffTimer backOff;
}
