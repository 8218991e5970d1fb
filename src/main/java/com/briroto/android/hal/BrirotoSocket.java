/*
 * A TCP or TLS client socket whose connect, read, write and close steps each run as tasks on the
 * shared thread pool and report to a GSocketListener. open() works only once: it checks
 * connectivity and the port, then submits ConnectTask. Once connected, ConnectTask notifies the
 * listener and submits ReadTask, which delivers received bytes until end of stream or an error and
 * then reports a single disconnect. write() queues one WriteTask per buffer while connected;
 * close() records the request and submits CloseTask if connected, while a close issued during
 * connection is honored by ConnectTask. The volatile flags carry state between the caller's thread
 * and the pool threads.
 */
package com.briroto.android.hal;

import com.briroto.android.lib.Debug;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** @cond INTERNAL */
/**
 * Briroto socket implementation. Uses java.net.Socket.
 */
class BrirotoSocket implements GSocket
{
    //==============================================================================================
    // Constants
    //==============================================================================================

    public static final int                     BUFFER_SIZE = 65535;

    //==============================================================================================
    // Fields
    //==============================================================================================

    private String                              host;
    /**
     * Parsed from the string passed to open().
     */
    private int                                 port;
    /**
     * Chooses the TLS factory and enables the hostname check in createSocket().
     */
    private boolean                             secure;
    /**
     * Null until start(); closeAsync() does nothing before then.
     */
    private BrirotoThreadPool                   threadPool;
    /**
     * Set by ConnectTask and nulled by stop(); read by the read and write tasks on other pool
     * threads.
     */
    private Socket                              socket;
    private GSocketListener                     listener;
    /**
     * Ensures the listener gets at most one disconnected callback from the read and write tasks.
     */
    private volatile boolean                    disconnectNotified;
    /**
     * Set on the first open() even if that call fails, so a socket cannot be reopened.
     */
    private boolean                             opened = false;
    /**
     * True from socket creation until stop(); gates write() and decides whether close() submits a
     * CloseTask.
     */
    private volatile boolean                    connected = false;
    /**
     * Lets a close() issued during connection stop ConnectTask before it notifies connected.
     */
    private volatile boolean                    closeRequested = false;

    //==============================================================================================
    // Shared
    //==============================================================================================

    private static SocketFactory    sslSocketFactory = null;
    private static SocketFactory    defaultSocketFactory = null;

    /**
     * The factories are built once per class; if one cannot be created it stays null, and
     * createSocket() then returns null, so open() reports failure.
     */
    static
    {
        try
        {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make the context use its default key managers, trust managers and
            // random source.
            sslContext.init(null, null, null);
            sslSocketFactory = sslContext.getSocketFactory();
        }
        catch (Throwable t)
        {
            // ignore
        }
        try
        {
            defaultSocketFactory = SocketFactory.getDefault();
        }
        catch (Throwable t)
        {
            // ignore
        }
    }

    //==============================================================================================
    // Constructors
    //==============================================================================================

    /**
     * Constructor.
     */
    public BrirotoSocket()
    {
    }

    //==============================================================================================
    // GSocket
    //==============================================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    public void open(String host, String port, boolean secure, GSocketListener listener)
    {
        // Only call open once
        if (opened)
            return;
        // Set before the listener check, so even a call with a null listener uses up the single
        // open.
        opened = true;

        // Listener required
        if (null == listener)
            return;

        // Set the fields
        this.listener = listener;
        this.host = host;
        this.secure = secure;

        // Connected?
        if (!ConnectivityChecker.isConnected())
        {
            // With no network, the listener gets failed() synchronously and no task is submitted.
            Debug.log(1, "[BrirotoSocket.open] Not connected");
            // threadPool is still null here, so the closeAsync() inside notifyFailed() does
            // nothing.
            notifyFailed();
            return;
        }

        // Open the socket
        try
        {
            // Integer.valueOf throws for null or non-numeric text, e.g. "443" gives 443 but
            // "https" fails; an out-of-range number such as "70000" passes here and fails later in
            // createSocket().
            this.port = Integer.valueOf(port);
        }
        catch (Throwable t)
        {
            notifyFailed();
            return;
        }
        start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        // A close issued while connecting is recorded, and ConnectTask closes the socket once
        // connected.
        closeRequested = true;
        // When not yet connected the flag alone is enough; ConnectTask checks it right after
        // connecting.
        if (connected)
        {
            closeAsync();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(byte[] buffer)
    {
        try
        {
            // Writes before connection or after stop() are dropped silently.
            if (connected)
                threadPool.submit(new WriteTask(buffer));
        }
        catch (Throwable t)
        {
            // ignore
        }
    }

    //==============================================================================================
    // Internal Utilities
    //==============================================================================================

    /**
     * Start socket.
     */
    private void start()
    {
        try
        {
            this.threadPool = BrirotoThreadPool.instance();
            // Submission errors, e.g. a pool that refuses tasks, are reported as failure.
            this.threadPool.submit(new ConnectTask());
        }
        catch (Throwable t)
        {
            notifyFailed();
        }
    }

    /**
     * Close socket.
     */
    private void closeAsync()
    {
        try
        {
            // Socket shutdown always goes through the pool rather than the caller's thread.
            if (null != this.threadPool)
                this.threadPool.submit(new CloseTask());
        }
        catch (Throwable t)
        {
            // ignore
        }
    }

    /**
     * Stop socket.
     */
    private void stop()
    {
        // Cleared first so write() and close() stop submitting tasks for this socket.
        connected = false;
        try
        {
            if (null != socket)
            {
                // Closing the socket makes a blocked read in ReadTask throw, which ends the read
                // loop and reports the disconnect.
                socket.close();
            }
        }
        catch (Throwable t)
        {
            // ignore
        }
        socket = null;
    }

    /**
     * Creates proper instance of java.net.Socket based on whether we're in secure or insecure mode.
     * @return Created instance of java.net.Socket.
     */
    private Socket createSocket()
    {
        // Factory available?
        SocketFactory socketFactory = secure ? sslSocketFactory : defaultSocketFactory;
        // A missing factory gives null, which ConnectTask reports as failure.
        if (null == socketFactory)
            return null;

        // Initiate connection
        Socket ret = null;
        try
        {
            // This factory method connects immediately and blocks the pool thread until connected
            // or failed.
            Socket s = socketFactory.createSocket(this.host, this.port);
            // For TLS, getSession() completes the handshake and the default HTTPS hostname
            // verifier must accept the host, or the socket is closed and null is returned.
            if (secure && !HttpsURLConnection.getDefaultHostnameVerifier().verify(this.host, ((SSLSocket) s).getSession()))
                s.close();
            else
                ret = s;
        }
        catch (Throwable t)
        {
            // ignore
        }
        // Null on any error, so callers see one failure path for bad ports, unreachable hosts and
        // failed verification.
        return ret;
    }


    /**
     * Notify of failure.
     */
    private void notifyFailed()
    {
        try
        {
            // Listener exceptions are swallowed so cleanup still runs.
            listener.failed(this);
        }
        catch (Throwable t)
        {
            // ignore
        }
        // Follows every failure report, so a socket that did connect is also closed.
        closeAsync();
    }

    /**
     * Notifies of disconnect. <br />
     * Invoked from read/write threads.
     */
    private void notifyDisconnected()
    {
        // Prevent duplicate call
        if (disconnectNotified)
            return;
        // Set before calling out, so a second report from the read or write task returns early.
        disconnectNotified = true;

        // Notify
        try
        {
            listener.disconnected(this);
        }
        catch (Throwable t)
        {
            // ignore
        }
        // After a disconnect the socket is closed through the normal close() path.
        close();
    }

    //==============================================================================================
    // Connect Task
    //==============================================================================================

    /**
     * Asynchronous connect task.
     */
    private class ConnectTask implements Runnable
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            // Initiate connection
            try
            {
                // Runs on a pool thread because socket creation and the TLS check block.
                socket = createSocket();
                if (null == socket)
                {
                    // The listener gets failed() and never connected().
                    notifyFailed();
                    return;
                }

                // Initialize
                connected = true;
                // A close() that came during connection closes the socket here without ever
                // notifying connected.
                if (closeRequested)
                {
                    stop();
                    return;
                }

                // Notify
                listener.connected(BrirotoSocket.this);

                // Start reading
                threadPool.submit(new ReadTask());
            }
            catch (Throwable t)
            {
                // An exception from listener.connected() or from submitting ReadTask is also
                // reported as failure.
                notifyFailed();
            }
        }
    };

    //==============================================================================================
    // Read Task
    //==============================================================================================

    /**
     * Reading task.
     */
    private class ReadTask implements Runnable
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            // Ends up true on every path, so each ReadTask ends with a disconnect report.
            boolean disconnected = false;
            InputStream stream = null;
            try
            {
                // One buffer is reused for every read, so the listener must copy the first nRead
                // bytes before returning.
                byte[] buffer = new byte[BUFFER_SIZE];
                // If the socket was already stopped, nothing is read and the disconnect is
                // reported straight away.
                if (connected)
                {
                    if (null != socket)
                    {
                        // We have valid socket, read
                        stream = socket.getInputStream();
                        while (true)
                        {
                            if (-1 == stream.available())
                            {
                                break;
                            }
                            // Blocks until data arrives; -1 means the peer closed the stream.
                            int nRead = stream.read(buffer);
                            if (-1 == nRead)
                            {
                                break;
                            }
                            listener.messageReceived(BrirotoSocket.this, buffer, nRead);
                        }
                    }
                }
                // Reached when the stream ends normally.
                disconnected = true;
            }
            catch (Throwable t)
            {
                // Any read error or listener exception counts as a disconnect.
                if (!disconnected)
                {
                    disconnected = true;
                }
            }

            // Finished/failed
            if (disconnected)
            {
                // Through notifyDisconnected() this also issues close(), which stops the socket.
                notifyDisconnected();
            }

            // Clean up
            if (null != stream)
            {
                try
                {
                    // Close errors are ignored; the socket itself is closed by stop().
                    stream.close();
                }
                catch (Throwable t)
                {
                    // Ignore
                }
            }
        }

    };

    //==============================================================================================
    // Write Task
    //==============================================================================================

    /**
     * Write task.
     */
    private class WriteTask implements Runnable
    {
        /**
         * The caller's array is kept without copying, so it must not be changed until the task has
         * run.
         */
        private byte[] data;

        /**
         * Constructor.
         * @param buffer data
         */
        public WriteTask(byte[] buffer)
        {
            this.data = buffer;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            try
            {
                // If stop() has already nulled the socket this throws, and that is reported as a
                // disconnect.
                OutputStream os = socket.getOutputStream();
                os.write(data);
                os.flush();
            }
            catch (Throwable t)
            {
                // A failed write reports a disconnect at most once and closes the socket.
                notifyDisconnected();
            }
        }
    };

    //==============================================================================================
    // Close Task
    //==============================================================================================

    /**
     * Asynchronous close task.
     */
    private class CloseTask implements Runnable
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            // Runs stop() on a pool thread so the caller of close() never blocks on the socket.
            stop();
        }
    };

}
/** @endcond */
