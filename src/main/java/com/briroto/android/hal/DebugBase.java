/*
 * Static helpers that the shared Debug code calls for console output, log files, crash-report text
 * and log upload. File writes and flushes share _fileLock and one cached writer. Code that reads a
 * log file, such as getFileSize and httpUpload, flushes that writer first so buffered text reaches
 * the disk. The report builders only append to the caller's StringBuilder and can be combined
 * freely. The network check and the upload catch errors and return false or -1.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.briroto.android.api.GBriroto;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Android side of lib.Debug: console output, log files, crash text and log upload. Log files
 * live in the SDK's internal directory, the one HalFactory.openDirectory(context, null, true)
 * opens.
 */
public class DebugBase
{
    private static final String TAG = "Briroto";

    /**
     * Guards _openPath and _openWriter; closeWriter takes no lock and relies on its callers
     * holding this one.
     */
    private static final Object _fileLock = new Object();

    /**
     * Appends go through one writer kept open on the last file written; flushAllLogs() writes its
     * buffer out.
     */
    private static String _openPath;
    private static Writer _openWriter;

    //==============================================================================================
    // Console and files
    //==============================================================================================

    public static void writeConsole(boolean report, String entry)
    {
        // Report entries are logged at error level and all others at info level, under the same
        // tag.
        if (report)
        {
            Log.e(TAG, entry);
        }
        else
        {
            Log.i(TAG, entry);
        }
    }

    /**
     * Writes text to the file at path, after its contents when append is set, else in their place.
     */
    public static void writeTextFile(Context context, String path, String text, boolean append)
    {
        synchronized (_fileLock)
        {
            try
            {
                // Reopens the file for any overwrite or change of path; only consecutive appends
                // to one path reuse the writer. For example, two appends to a.log share one
                // stream, a write to b.log closes it, and the next append to a.log opens a.log
                // again in append mode.
                if (!append || !path.equals(_openPath))
                {
                    closeWriter();
                    // With append false the stream truncates the file, which is how an overwrite
                    // replaces the old contents.
                    _openWriter = new OutputStreamWriter(new FileOutputStream(path, append), "UTF-8");
                    _openPath = path;
                }
                // Text stays buffered in the writer until a flush or close, so the file on disk
                // can lag behind.
                _openWriter.write(text);
            }
            catch (Throwable t)
            {
                // On any failure the text is lost and the writer is dropped, so the next write
                // opens a new stream.
                closeWriter();
            }
        }
    }

    public static void flushAllLogs()
    {
        synchronized (_fileLock)
        {
            try
            {
                if (null != _openWriter)
                {
                    _openWriter.flush();
                }
            }
            catch (Throwable t)
            {
                closeWriter();
            }
        }
    }

    private static void closeWriter()
    {
        try
        {
            if (null != _openWriter)
            {
                _openWriter.close();
            }
        }
        catch (Throwable t)
        {
        }
        // Cleared even when close fails, so no later call reuses a broken writer.
        _openWriter = null;
        _openPath = null;
    }

    /**
     * The folder of the log and error files, without a trailing '/'.
     */
    public static void appendPathToFile(Context context, StringBuilder builder)
    {
        builder.append(FileDirectory.getInternalRootPath(context));
    }

    /**
     * Size in bytes of a file in the log folder, 0 when there is none.
     */
    public static long getFileSize(Context context, String filename)
    {
        flushAllLogs();
        // A missing file has length 0.
        return logFile(context, filename).length();
    }

    private static File logFile(Context context, String filename)
    {
        StringBuilder path = new StringBuilder(256);
        appendPathToFile(context, path);
        // File(parent, child) adds the separator, which is why the folder path comes without a
        // trailing '/'.
        return new File(path.toString(), filename);
    }

    //==============================================================================================
    // Reports
    //==============================================================================================

    /**
     * Type, name and reason of the error, then its stack and those of its causes. A null error is
     * described as unknown, with the stack of the calling thread.
     */
    public static void extractExceptionString(Throwable error, StringBuilder buffer)
    {
        buffer.append("\nException type:    ");
        // For example, an IOException with message "x" gives type java.io.IOException, name
        // IOException and reason x; a null message prints as null.
        buffer.append((null != error) ? error.getClass().getName() : "Unknown");
        buffer.append("\nException name:    ");
        buffer.append((null != error) ? error.getClass().getSimpleName() : "Unknown");
        buffer.append("\nReason:            ");
        buffer.append((null != error) ? String.valueOf(error.getMessage()) : "");
        if (null == error)
        {
            appendCurrentStack(buffer);
            return;
        }
        buffer.append("\n\nThread: ");
        buffer.append(Thread.currentThread().getName());
        Throwable current = error;
        while (null != current)
        {
            if (current != error)
            {
                buffer.append("\nCaused by: ");
                buffer.append(current.toString());
            }
            for (StackTraceElement element : current.getStackTrace())
            {
                buffer.append("\n    at ");
                buffer.append(element.toString());
            }
            // A throwable whose cause is itself ends the walk, as if it had no cause.
            current = (current.getCause() != current) ? current.getCause() : null;
        }
    }

    /**
     * The stack of the calling thread, from the caller of this method.
     */
    public static void appendCurrentStack(StringBuilder buffer)
    {
        buffer.append("\n\nThread: ");
        buffer.append(Thread.currentThread().getName());
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Skips getStackTrace and this method.
        for (int i = 2; i < stack.length; ++i)
        {
            buffer.append("\n    at ");
            buffer.append(stack[i].toString());
        }
    }

    /**
     * The code that runs: the app's package file and native library folder.
     */
    public static void appendBinaryImages(StringBuilder buffer)
    {
        buffer.append("\n\nBinary Images:");
        Context context = AndroidContextHolder.getAppContext();
        if (null == context)
        {
            // The header is already written, so without a context the section is present but
            // empty.
            return;
        }
        ApplicationInfo info = context.getApplicationInfo();
        buffer.append("\n");
        buffer.append(context.getPackageName());
        buffer.append(" ");
        buffer.append(Platform.getAppVersion(context));
        buffer.append(" ");
        buffer.append(info.sourceDir);
        buffer.append("\n");
        buffer.append(info.nativeLibraryDir);
    }

    /**
     * Whether the report's stack passes through the SDK's own classes.
     */
    public static boolean originInBrirotoCode(String report)
    {
        // A plain substring test: the prefix anywhere in the text counts, including inside a
        // message.
        return (null != report) && report.contains("com.briroto.");
    }

    /**
     * The app and device lines of a report.
     */
    public static void appendReport(Context context, StringBuilder report)
    {
        // Labels are padded to the same column as in extractExceptionString, so a combined report
        // lines up.
        report.append("\nApp Package:       ");
        report.append(context.getPackageName());
        report.append("\nApp Name:          ");
        report.append(Platform.getAppName(context));
        report.append("\nApp Version:       ");
        report.append(Platform.getAppVersion(context));
        report.append("\nOS:                ");
        report.append(Platform.getOsName());
        report.append(' ');
        report.append(Platform.getOsVersion());
        report.append(" (API ");
        report.append(Build.VERSION.SDK_INT);
        report.append(')');
        report.append("\nDevice:            ");
        report.append(Platform.getDeviceName());
        report.append("\nLocale:            ");
        report.append(Locale.getDefault().toString());
        report.append("\nTime Zone:         ");
        report.append(TimeZone.getDefault().getID());
    }

    /**
     * Logs the intent followed by one indented key=value line per extra, each value printed
     * through its string form.
     */
    public static void dumpIntent(Intent intent)
    {
        StringBuilder sb = new StringBuilder(256);
        sb.append("[Intent] ");
        sb.append(intent);
        Bundle extras = intent.getExtras();
        if (null != extras)
        {
            for (String key : extras.keySet())
            {
                sb.append("\n    ");
                sb.append(key);
                sb.append('=');
                sb.append(extras.get(key));
            }
        }
        Debug.log(Debug.INFO, sb.toString());
    }

    /**
     * Writes what the SDK knows about the app, the device and its log to the console.
     */
    public static void showDebugView(GBriroto briroto)
    {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("Debug View");
        // The cast requires the instance passed in to implement GBrirotoPrivate as well.
        appendReport(((GBrirotoPrivate) briroto).getContextHolder().getContext(), sb);
        sb.append("\nStarted:           ");
        sb.append(briroto.isStarted());
        sb.append("\nActive:            ");
        sb.append(briroto.isActive());
        sb.append("\nLog File:          ");
        sb.append(briroto.getLogFile());
        // Each line becomes its own info entry on the console.
        for (String line : sb.toString().split("\n"))
        {
            writeConsole(false, line);
        }
    }

    //==============================================================================================
    // Network and threads
    //==============================================================================================

    public static boolean isOnWifi(Context context)
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Only a connected active network of type wifi counts; a connected mobile network
            // gives false, and so does a failure to read the state.
            return (null != info) && info.isConnected() && (ConnectivityManager.TYPE_WIFI == info.getType());
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * POSTs a file of the log folder to url as text and returns the HTTP status, or -1 when the
     * file cannot be read or the request fails.
     */
    public static int httpUpload(Context context, String url, String filename)
    {
        flushAllLogs();
        File file = logFile(context, filename);
        HttpURLConnection connection = null;
        try
        {
            // The body is sized from the file length; a missing file has length 0, but opening it
            // then throws, which returns -1.
            byte[] body = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try
            {
                int read = 0;
                while (read < body.length)
                {
                    // A read may return fewer bytes than asked for, so the loop goes on until the
                    // buffer is full or the file ends.
                    int count = in.read(body, read, body.length - read);
                    if (count < 0)
                    {
                        break;
                    }
                    read += count;
                }
            }
            finally
            {
                in.close();
            }

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            // Sends a Content-Length header, so the connection streams the body without buffering
            // it again.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Error statuses are returned as they are; only exceptions map to -1.
            return connection.getResponseCode();
        }
        catch (Throwable t)
        {
            return -1;
        }
        finally
        {
            if (null != connection)
            {
                connection.disconnect();
            }
        }
    }

    public static void runInBackground(Runnable task)
    {
        // The Future is dropped here, so an exception thrown by the task is never reported to the
        // caller.
        BrirotoThreadPool.instance().submit(task);
    }
}
