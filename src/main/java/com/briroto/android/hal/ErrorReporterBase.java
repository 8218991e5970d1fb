/*
 * Constructing any subclass makes it the default handler for every thread in the process, and it
 * keeps the handler it replaced. If two reporters are constructed, the second chains to the first.
 * On each uncaught exception the report text reaches handle() before the earlier handler runs.
 */
package com.briroto.android.hal;

/**
 * Catches the exceptions that no thread handles. Each one is described as text and given to
 * handle(), then passed on to the handler that was installed before, which normally ends the
 * process.
 */
public abstract class ErrorReporterBase implements Thread.UncaughtExceptionHandler
{
    private final Thread.UncaughtExceptionHandler _previousHandler;

    public ErrorReporterBase()
    {
        // Read before the next line installs this object. Reading it afterwards would return this
        // object, and uncaughtException would then call itself without end.
        _previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public abstract void handle(String errData);

    @Override
    public void uncaughtException(Thread thread, Throwable error)
    {
        // Any failure while building or handling the report is swallowed, so the exception still
        // reaches the earlier handler below.
        try
        {
            StringBuilder buffer = new StringBuilder(4096);
            DebugBase.extractExceptionString(error, buffer);
            handle(buffer.toString());
        }
        catch (Throwable t)
        {
        }
        // Null when no default handler was set before this one; then nothing runs after handle().
        if (null != _previousHandler)
        {
            _previousHandler.uncaughtException(thread, error);
        }
    }
}
