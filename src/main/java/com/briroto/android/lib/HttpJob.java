/*
 * Runs one HTTP exchange per job run and retries failed runs with back-off. onProcess rebuilds the
 * per-run state, lets the subclass hook fill the request, sends it in perform and hands any
 * received response to the parsing hook. onComplete then runs on the handler and either clears the
 * failure count and back-off or schedules a delayed retry on _jobQueue. _failures and
 * _backOffPolicy persist across runs, while _httpConnection, _success and _responseCode are
 * replaced on each run.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreTools;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Job that makes one HTTP request per run over java.net.HttpURLConnection. Each run starts with a
 * fresh _httpConnection that onPreProcess fills in (url, method, headers, body); the response is
 * read into it and onProcessResponse parses it. A run that didn't succeed counts a failure and,
 * unless getRetryInterval says -1, is retried after that interval.
 */
public class HttpJob extends BaseJob
{
    /**
     * The connection built here is replaced at the start of every run, so request setup belongs in
     * onPreProcess, not in the constructor.
     */
    public HttpJob()
    {
        _httpConnection = new HttpConnection();
        _backOffPolicy = new BackoffTimer();
        _success = false;
        _failures = 0;
        _responseCode = 0;
        _readResponseForFailedCall = false;
    }

    //---------------------------------------------------------------------
    // Hooks for subclasses
    //---------------------------------------------------------------------

    /**
     * Sets up _httpConnection for the request; aborting here skips the request.
     */
    public void onPreProcess()
    {
    }

    /**
     * Called once a response has arrived, whether or not it succeeded.
     */
    public void onProcessResponse()
    {
    }

    /**
     * Decides success from the status code and the Content-Length (-1 when unknown).
     */
    public boolean checkResponse(int code, int contentLength)
    {
        // The default ignores contentLength: 204 succeeds, while 199, 304 and 404 fail.
        return (code >= 200) && (code < 300);
    }

    /**
     * Milliseconds to wait before the next attempt, or -1 for none.
     */
    public int getRetryInterval(int failures)
    {
        // The default ignores failures and takes the next back-off from _backOffPolicy, narrowed
        // to int; a subclass returns -1 to stop retrying.
        return (int) _backOffPolicy.getNextBackOffMillis();
    }

    public boolean isSucceeded()
    {
        return _success;
    }

    //---------------------------------------------------------------------
    // GJob Methods
    //---------------------------------------------------------------------

    @Override
    public void onProcess()
    {
        // A fresh connection per run keeps a retry from inheriting the previous attempt's headers,
        // body or response.
        _httpConnection = new HttpConnection();
        _success = false;
        _responseCode = 0;

        onPreProcess();
        // Checked after the hook, so onPreProcess can abort the run before any network call.
        if (isAborted())
        {
            return;
        }

        // perform returns false on an empty url or an IOException, so the parsing hook only sees
        // runs where a status code was read, rejected ones included.
        if (perform())
        {
            onProcessResponse();
        }
    }

    @Override
    public void onComplete()
    {
        // After a success, the next failure starts again from the first back-off interval.
        if (_success)
        {
            _failures = 0;
            _backOffPolicy.reset();
            return;
        }

        _failures++;
        // For example, the third failed run in a row asks getRetryInterval(3); -1 ends the
        // retries, any value from 0 up schedules one, and with no queue nothing is scheduled.
        int interval = getRetryInterval(_failures);
        if ((interval >= 0) && (null != _jobQueue))
        {
            _jobQueue.retryDelayed(Helpers.<GJob>wrapThis(this), interval);
        }
    }

    @Override
    public void onRetry()
    {
    }

    @Override
    public void onAbort()
    {
    }

    /**
     * Completion touches the SDK's objects, so it runs on the handler.
     */
    @Override
    public boolean useHandler()
    {
        return true;
    }

    /**
     * Forgets the failures, so the next retry waits the shortest interval.
     */
    @Override
    public void reset()
    {
        _failures = 0;
        _backOffPolicy.reset();
    }

    //---------------------------------------------------------------------
    // Helpers for subclasses
    //---------------------------------------------------------------------

    /**
     * methodType 1 GET, 2 POST, 3 PUT, 4 DELETE; any other value is POST with data, else GET.
     */
    protected static int pickMethod(int methodType, String data)
    {
        // Examples: (3, "x") gives 3, (0, "x") gives 2, and (7, "") gives 1.
        if ((methodType >= 1) && (methodType <= 4))
        {
            return methodType;
        }
        return Helpers.isEmpty(data) ? 1 : 2;
    }

    /**
     * Sends the access token as "Authorization: Bearer <token>"; an empty token sends nothing.
     */
    protected void setAuthorization(String token)
    {
        setAuthorization(_httpConnection, token);
    }

    protected static void setAuthorization(HttpConnection connection, String token)
    {
        if (!Helpers.isEmpty(token))
        {
            connection.setRequestHeader(Helpers.staticString("Authorization"), "Bearer " + token);
        }
    }

    //---------------------------------------------------------------------
    // Private Methods
    //---------------------------------------------------------------------

    /**
     * Makes the request; false when no response arrived.
     */
    private boolean perform()
    {
        HttpConnection request = _httpConnection;
        // No url means no request; _success is still false from onProcess, so onComplete counts a
        // failure.
        if (Helpers.isEmpty(request._url))
        {
            return false;
        }

        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(request._url).openConnection();
            // Allows 30 s to connect and 60 s between reads; caching is off, so every run reaches
            // the server.
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            // The int method code is turned into the verb string by CoreTools.
            conn.setRequestMethod(CoreTools.httpMethodEnumToString(request._method));

            Enumeration<String> names = request._requestHeaders.keys();
            while (names.hasMoreElements())
            {
                String name = names.nextElement();
                conn.setRequestProperty(name, request._requestHeaders.get(name));
            }

            // A GET carries no body.
            if ((null != request._requestData) && (1 != request._method))
            {
                conn.setDoOutput(true);
                // Streams exactly _requestDataLength bytes, which setRequestData keeps no larger
                // than the array, so the declared length matches what is written.
                conn.setFixedLengthStreamingMode(request._requestDataLength);
                OutputStream out = conn.getOutputStream();
                out.write(request._requestData, 0, request._requestDataLength);
                out.close();
            }

            // Sends the request if it has not been sent yet and blocks for the status; connection
            // failures surface here as an IOException.
            _responseCode = conn.getResponseCode();
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet())
            {
                // The status line appears under a null key and is skipped. Names are lowercased
                // for getResponseHeader, and only the first value of a repeated header is kept.
                if ((null != header.getKey()) && !header.getValue().isEmpty())
                {
                    request._responseHeaders.put(header.getKey().toLowerCase(), header.getValue().get(0));
                }
            }

            // getContentLength gives -1 when the length is unknown.
            _success = checkResponse(_responseCode, conn.getContentLength());
            if (_success || _readResponseForFailedCall)
            {
                // Codes of 400 and above carry their body on the error stream, because
                // getInputStream throws for them. For example, a 404 read with
                // _readResponseForFailedCall set takes the error stream, which may be null and
                // then yields a null body.
                InputStream in = (_responseCode < 400) ? conn.getInputStream() : conn.getErrorStream();
                request._responseData = readAll(in);
            }
            // True means a response arrived, even if checkResponse rejected it.
            return true;
        }
        catch (IOException ex)
        {
            Debug.log(4, "http: " + request._url + " failed: " + ex);
            // Also resets a success already decided when reading the body throws, so a half-read
            // reply counts as a failure.
            _success = false;
            return false;
        }
        finally
        {
            if (null != conn)
            {
                // Disconnects after a normal return and after an exception alike.
                conn.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        if (null == in)
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
        finally
        {
            // Closes the stream even when a read throws.
            in.close();
        }
    }

    //---------------------------------------------------------------------
    // Nested Classes
    //---------------------------------------------------------------------

    /**
     * What one request sends (url, method 1 GET, 2 POST, 3 PUT, 4 DELETE, headers, body) and what
     * its response brought back.
     */
    public static class HttpConnection
    {
        public void setUrl(String url)
        {
            _url = url;
        }

        public String getUrl()
        {
            return _url;
        }

        public void setRequestMethod(int method)
        {
            _method = method;
        }

        public void setRequestHeader(String name, String value)
        {
            // Null names or values are dropped rather than stored.
            if ((null != name) && (null != value))
            {
                _requestHeaders.put(name, value);
            }
        }

        /**
         * Null or empty data sends no body. Text is sent as UTF-8.
         */
        public void setRequestData(String data)
        {
            if (Helpers.isEmpty(data))
            {
                _requestData = null;
                _requestDataLength = 0;
                return;
            }
            // A length of -1 sends the whole encoded array.
            setRequestData(data.getBytes(UTF8), -1);
        }

        /**
         * Sends the first length bytes of data (all of them when length is negative).
         */
        public void setRequestData(byte[] data, int length)
        {
            _requestData = data;
            // With a 4-byte array, a length of 10 or -1 gives 4 and a length of 2 gives 2; null
            // data gives 0.
            _requestDataLength = (null == data) ? 0 : ((length < 0) ? data.length : Math.min(length, data.length));
        }

        /**
         * Null when no body was read.
         */
        public byte[] getResponseData()
        {
            return _responseData;
        }

        public String getResponseDataString()
        {
            // Always decoded as UTF-8, whatever charset the response declared.
            return (null == _responseData) ? null : new String(_responseData, UTF8);
        }

        /**
         * Header names match in any case; null when the response lacked the header.
         */
        public String getResponseHeader(String name)
        {
            return (null == name) ? null : _responseHeaders.get(name.toLowerCase());
        }

        private String _url;
        /**
         * Stays 1, GET, until setRequestMethod changes it.
         */
        private int _method = 1;
        private GHashtable<String, String> _requestHeaders = new GHashtable<String, String>();
        private byte[] _requestData;
        private int _requestDataLength;
        private byte[] _responseData;
        private GHashtable<String, String> _responseHeaders = new GHashtable<String, String>();
    }

    //---------------------------------------------------------------------
    // Data
    //---------------------------------------------------------------------

    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 60000;
    /**
     * Used both to encode request text and to decode response text.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Replaced at the start of each run; subclasses fill it in onPreProcess and read it in
     * onProcessResponse.
     */
    protected HttpConnection _httpConnection;
    /**
     * Set from checkResponse when the response arrives; subclasses may change it while parsing.
     */
    protected boolean _success;
    /**
     * Failed runs in a row, counted in onComplete.
     */
    protected int _failures;
    /**
     * Stays 0 when the run got no status.
     */
    protected int _responseCode;
    /**
     * Reads the body of a response that checkResponse rejected as well.
     */
    protected boolean _readResponseForFailedCall;
    /**
     * Kept across runs and reset on success and by reset().
     */
    protected BackoffTimer _backOffPolicy;
}
