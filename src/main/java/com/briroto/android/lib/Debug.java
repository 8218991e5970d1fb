package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.DebugBase;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

/**
 * Process-wide static logger. A lower level value means more verbose output, and an entry is
 * written where its level is at least the configured level.
 */
public class Debug {
    public static final boolean RELEASE = true;

    /**
     * Bit mask for extracting the importance level
     */
    public static final int LEVEL_MASK  = 0x0ffff;

    /** Forces the entry to be only written to file not console */
    public static final int FILE_ONLY   = 0x10000;

    /**
     * All entry
     */
    public static final int INFO = 1;
    /**
     * Formatted raw network traffic
     */
    public static final int DUMP = 2;
    /**
     * Non-critical trace entry
     */
    public static final int NOTICE = 3;
    /**
     * Unusual circumstance, startup or shutdown
     */
    public static final int WARNING = 4;
    /**
     * Non-critical failure, attempting to recover
     */
    public static final int ERROR = 5;
    /**
     * Error condition that will prevent functionality proper functionality
     */
    public static final int CRITICAL = 6;
    /**
     * Log nothing
     */
    public static final int NONE = 7;

    private static boolean signalHandlersEnabled = true;

    /**
     * Indexed by level value, so INFO is 'I'. Index 7 (NONE) has no entry, which is why log()
     * drops levels of NONE and above.
     */
    public static final char[] _levelCodes = {'A','I','D','N','W','E','C'};

    // *********************************************************************
    //                            Static Singleton

    /** Global debug singleton */
    private static GContextHolder contextHolder;

    // *********************************************************************
    //                           Static Variables

    /** Global debugging lock */
    private static GMutex lock = HalFactory.createMutex();

    /** Verbosity level. */
    private static int debugLevel = NONE;

    /** If entries should be written to a log file */
    private static int fileLevel = NONE;

    /** If an entry is currently being written */
    private static boolean writing;
    /** If a log upload is currently running */
    private static boolean uploading;

    private static boolean uploadScheduled;

    /** The most recent upload time */
    private static long lastUploadTime;

    /** Log upload frequency */
    private static long logUploadFrequency;

    /** The host address for the debugging log */
    private static String logUrl;

    /** Log file name */
    private static String logFileName;

    /** Log file location */
    private static String logFilePath;

    /** Log header report */
    private static String logHeader;

    /** Origin Glympses (for logging purposes) */
    private static GVector<GBrirotoPrivate> glympses;

    /** If logging level was overridden - don't overwrite it with server config */
    private static boolean levelOverridden;

    // *********************************************************************
    //                          Static Initialization

    /**
     * Initialize Debug system
     */
    public static void init(GContextHolder holder) {
        // Any exception inside is swallowed, so the lock is still released.
        lock.block();
        try {
            // If 'contextHolder' is ever set, don't ever allow its reset.
            if (null == Debug.contextHolder) {
                Debug.contextHolder = holder;
                DebugReports.contextHolder = holder;
                Debug.writing = false;
                Debug.uploading = false;
                Debug.uploadScheduled = false;
                Debug.logHeader = null;
                Debug.debugLevel = Debug.NONE;
                Debug.fileLevel = Debug.NONE;
                Debug.logUrl = StaticConfig.LOG_URL();
                // Creates the log directory if it cannot be opened.
                GDirectory logDir = HalFactory.openDirectory(Debug.contextHolder.getContext(), null, true);
                if (null == logDir) {
                    HalFactory.createDirectory(Debug.contextHolder.getContext(), null, true);
                }
            }
        } catch (Exception e) { }
        lock.unblock();
    }

    public static void start(GBrirotoPrivate briroto) {
        lock.block();
        try {
            boolean firstStartup = false;

            // Only the first start reads the config. Later starts only register their instance.
            if (null == glympses) {
                firstStartup = true;
                glympses = new GVector<GBrirotoPrivate>();
            }

            glympses.addElement(briroto);

            if (firstStartup) {
                GConfigPrivate config = (GConfigPrivate) briroto.getConfig();

                // Levels set through the override methods win over the config.
                if (!levelOverridden) {
                    debugLevel = (int) config.getDebugLevel();
                    fileLevel = (int) config.getFileLevel();
                }
                logUrl = config.getLogUrl();
                logUploadFrequency = config.getLogUploadFrequency();
                DebugReports.deviceId = config.getDeviceId();
                logHeader = DebugReports.buildPlatformsReport(glympses, false);
                // Not interval based, so an upload is always scheduled at first startup, without
                // rebasing.
                scheduleUpload(false, false);
            }
        } catch (Exception e) { }
        lock.unblock();
    }

    public static void stop(GBrirotoPrivate briroto) {
        lock.block();
        try {
            // If start never ran, glympses is null and the resulting exception is swallowed.
            glympses.removeElement(briroto);
        } catch (Exception e) { }
        lock.unblock();
    }

    public static void updateLevels(GConfigPrivate config) {
        lock.block();

        if (!levelOverridden) {
            // Check config for new log file level
            long newFileLevel = config.getFileLevel();
            // Zero means the level is not set. Only a real change rebuilds the header and starts a
            // new log file.
            if ((0 != newFileLevel) && (Debug.fileLevel != newFileLevel)) {
                // Save the new log file level
                Debug.fileLevel = (int) newFileLevel;

                // Refresh log header
                logHeader = DebugReports.buildPlatformsReport(glympses, true);

                // Next time a log entry is written, rebase the log file
                try {
                    // A null path makes the next file write call getLogFile, which creates a fresh
                    // file with the new header.
                    logFilePath = null;
                } catch (Exception e) {
                }
            }

            // Check config for new debug output level
            long newDebugLevel = config.getDebugLevel();
            if (0 != newDebugLevel) {
                Debug.debugLevel = (int) newDebugLevel;
            }
        }

        // Update log upload configuration
        String newLogUrl = config.getLogUrl();
        if (!Helpers.isEmpty(newLogUrl)) {
            Debug.logUrl = newLogUrl;
        }
        long newFrequency = config.getLogUploadFrequency();
        if (newFrequency != Debug.logUploadFrequency) {
            Debug.logUploadFrequency = newFrequency;
            // A frequency of 0 triggers an immediate rebased upload. Interval uploads stay off
            // while it is 0 or less.
            if (0L == Debug.logUploadFrequency) {
                scheduleUpload(true, false);
            }
        }

        lock.unblock();
    }

    /**
     * Overrides the default setting of debug logging levels.
     * @param file The log level for writing file log
     * @param debug The log level for writing sys out
     */
    public static void overrideLoggingLevels(int file, int debug) {
        // The override methods do not take the lock.
        fileLevel = file;
        debugLevel = debug;
        levelOverridden = true;
    }

    /**
     * Overrides default settings of system debug output level.<p>
     *
     * @param level New sys out level to be set.
     */
    public static void overrideDebugLoggingLevel(int level) {
        debugLevel = level;
        levelOverridden = true;
    }

    public static int getDebugLoggingLevel() {
        return debugLevel;
    }

    /**
     * Overrides default settings of FILE debug output level.<p>
     *
     * @param level New FILE level to be set.
     */
    public static void overrideFileLoggingLevel(int level) {
        fileLevel = level;
        levelOverridden = true;
    }

    public static int getFileLoggingLevel() {
        return fileLevel;
    }

    public static int getLevel() {
        // Returns the more verbose of the two levels. For example, file 3 and debug 5 give 3.
        if (fileLevel >= debugLevel) {
            return debugLevel;
        }
        return fileLevel;
    }

    public static String getLogFile(long time) {
        lock.block();
        try {
            // A new file gets the header report and then a divider. Later calls only flush.
            if (null == logFilePath) {
                prepareLogFile(time);
                String report = DebugReports.buildReport(logFileName, time, logHeader, null);
                DebugBase.writeTextFile(contextHolder.getContext(), logFilePath, report, false);

                String divider = Helpers.staticString("\n\n-----------------------------------------------------------------------\n");
                DebugBase.writeTextFile(contextHolder.getContext(), logFilePath, divider, true);
            }
            DebugBase.flushAllLogs();
        } catch (Exception e) { }
        lock.unblock();
        // Stays null if preparing the file threw.
        return logFilePath;
    }

    public static void enableSignalHandlers(boolean enable) {
        // Can only change before init has set contextHolder.
        if (signalHandlersEnabled != enable && null == contextHolder) {
            signalHandlersEnabled = enable;
        }
    }

    public static boolean areSignalHandlersEnabled() {
        return signalHandlersEnabled;
    }

    /**
     * Writes a log entry for a dump of bytes
     */
    public static void dumpPackets(String dump) {
        if (null == dump) {
            return;
        }

        // DUMP is 2, so dumps are written only where a level of INFO or DUMP is configured.
        boolean debug = (DUMP >= debugLevel);
        boolean file = (DUMP >= fileLevel);
        if (!debug && !file) {
            return;
        }

        String divider1 = Helpers.staticString("vvvvvvvv Packet (Size: ") + Helpers.toString(dump.length()) + Helpers.staticString(") vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
        String divider2 = Helpers.staticString("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
        writeEntry(Debug.DUMP, debug, file, divider1, false);
        writeEntry(Debug.DUMP, debug, file, dump, false);
        writeEntry(Debug.DUMP, debug, file, divider2, false);
    }

    /**
     * Writes a log entry for a GLocation object.
     */
    public static void dumpLocation(GLocation loc) {
        boolean debug = (DUMP >= debugLevel);
        boolean file = (DUMP >= fileLevel);
        if (!debug && !file) {
            return;
        }

        writeEntry(Debug.DUMP, debug, file, formatLocation(loc), false);
    }

    /**
     * Formats a location report.
     */
    public static String formatLocation(GLocation loc) {
        StringBuilder buf = new StringBuilder(80);
        buf.append("\n[Location] ts:");
        buf.append(loc.getTime());
        buf.append(" lat:");
        buf.append(loc.getLatitude());
        buf.append(" lng:");
        buf.append(loc.getLongitude());
        buf.append(" sp:");
        buf.append(loc.getSpeed());
        buf.append(" hd:");
        buf.append(loc.getBearing());
        buf.append(" alt:");
        buf.append(loc.getAltitude());
        buf.append(" hac:");
        buf.append(loc.getHAccuracy());
        return buf.toString();
    }

    /**
     * Reports a failed assertion as an error report.
     */
    public static void report(String condition, String message) {
        String entry = Helpers.staticString("???");
        StringBuilder buf = new StringBuilder(4096);
        buf.append("\nException type:    ");
        buf.append("AssertCondition");
        buf.append("\nException name:    ");
        buf.append((null != condition) ? condition : entry);
        buf.append("\nReason:            ");
        buf.append((null != message) ? message : entry);

        DebugBase.appendCurrentStack(buf);
        DebugBase.appendBinaryImages(buf);
        reportError(buf.toString(), Helpers.staticString("err"), false);
    }

    public static void ex(boolean fileOnly) {
        ex((Throwable) null, false);
    }

    public static void ex(Throwable error, boolean report) {
        StringBuilder buffer = new StringBuilder(4096);
        DebugBase.extractExceptionString(error, buffer);
        String exception = buffer.toString();
        // Always logs the text. With report set it is also written as an error report.
        ex(exception, report);
        if (report && (null != exception)) {
            // Write a duplicate of the error to SDK error file
            reportError(exception, Helpers.staticString("err"), false);
        }
    }

    /**
     * Writes an exception description to the log
     */
    public static void ex(String exception, boolean fileOnly) {
        if (null == exception) {
            return;
        }

        // Exceptions are logged at WARNING and below.
        boolean debug = (Debug.WARNING >= debugLevel);
        boolean file = (Debug.WARNING >= fileLevel);
        if (!debug && !file) {
            // Nothing to do
            return;
        }

        // Setup the divider string
        String divider = Helpers.staticString("#######################################################################");
        writeEntry(Debug.WARNING, debug, file, divider, true);
        writeEntry(Debug.WARNING, debug, file, exception, true);
        writeEntry(Debug.WARNING, debug, file, divider, true);
    }

    /**
     * Writes an entry to the debug log for general purpose logging
     */
    public static void log(int level, String entry) {
        // If just file interpret flag.
        boolean fileOnly = (0 != (level & FILE_ONLY));
        // The high bits carry FILE_ONLY, and the mask leaves a level from 0 to 0xffff. For example
        // 0x10003 means NOTICE, file only.
        level &= LEVEL_MASK;
        if (level >= NONE) {
            return;
        }

        // Check if we should write to the debug output or if we should
        // only go to the log file.
        boolean debug = (!fileOnly && (level >= debugLevel));
        boolean file = (level >= fileLevel);
        if (!debug && !file) {
            return;
        }

        writeEntry(level, debug, file, entry, false);
    }

    // *********************************************************************
    //                   Convenience Printing Functions

    /**
     * Helper to format the given entry and prints it out to the configured
     * debug outputs
     */
    private static void writeEntry(int value, boolean debug, boolean file, String entry, boolean report) {
        // Stop re-entrant writing (happens when writing during a crash).
        if (writing) {
            // The flag is static and read without the lock. Any entry that arrives while another
            // write is in progress, from any thread, is discarded.
            return;
        }
        writing = true;
        lock.block();

        try {
            long time = Concurrent.getTime();
            // Each line becomes its own prefixed entry, and empty lines are skipped.
            GVector<String> entries = Helpers.split(entry, "\n");
            int count = entries.length();
            for (int i = 0; i < count; ++i) {
                String cur = entries.elementAt(i);
                if (Helpers.isEmpty(cur)) {
                    continue;
                }

                // Format the time and id information for the entire segment
                StringBuilder buf = new StringBuilder(256);

                buf.append('[');
                buf.append(Platform.getThreadId());
                buf.append("][");
                buf.append(Platform.getThreadName());
                buf.append("][");
                buf.append(_levelCodes[value]);
                buf.append("] ");
                buf.append(cur);

                // Build the entry and send it off to the actual debug writer
                cur = buf.toString();

                // Write the entry to a log file if necessary
                if (file && (null != contextHolder)) {
                    writeToFile(time, cur);
                }

                // Output the entry if at a debuggable level
                if (debug) {
                    DebugBase.writeConsole(report, cur);
                }
            }
        } catch (Exception e) { }

        // Every entry checks whether an interval upload is due.
        scheduleUpload(true, true);
        lock.unblock();
        writing = false;
    }

    /**
     * Helper to write the entry to the currently active log file
     */
    private static void writeToFile(long time, String entry) {
        try {
            if (null == logFilePath) {
                getLogFile(time);
            }
            StringBuilder builder = new StringBuilder(256);
            builder.append('[');
            // The time is captured once per entry, so all of its lines share one timestamp.
            builder.append(Platform.timeToString(time));
            builder.append("] ");
            builder.append(entry);
            builder.append('\n');

            DebugBase.writeTextFile(contextHolder.getContext(), logFilePath, builder.toString(), true);
        } catch (Exception e) { }
    }

    private static void prepareLogFile(long time) {
        logFileName = DebugReports.buildDeviceId(contextHolder, time, true);
        logFilePath = buildFilepath(logFileName, Helpers.staticString("log"));
    }

    public static String buildFilepath(String id, String extension) {
        StringBuilder pathBuilder = new StringBuilder(1024);
        DebugBase.appendPathToFile(contextHolder.getContext(), pathBuilder);
        pathBuilder.append('/');
        // substrlen cuts the id to 247 and the extension to 3, for example "log" gives ".log".
        pathBuilder.append(Helpers.substrlen(id, 0, 247));

        if (!Helpers.isEmpty(extension)) {
            pathBuilder.append('.');
            pathBuilder.append(Helpers.substrlen(extension, 0, 3));
        }

        return pathBuilder.toString();
    }

    public static void reportError(String report, String extension, boolean isTest) {
        // Nothing is written before init.
        if (null == contextHolder) {
            return;
        }

        long time = Concurrent.getTime();
        String id = DebugReports.buildDeviceId(contextHolder, time, true);

        if (isTest) {
            // Rebuild header
            logHeader = DebugReports.buildPlatformsReport(glympses, true);
        }

        if (!DebugBase.originInBrirotoCode(report)) {
            // Only report crashes that occur in the Briroto code
            return;
        }

        // SDK crash occurred, save contents of log to an error report
        String reportText = DebugReports.buildReport(id, time, logHeader, report);
        // The report file is named by device id and time, with the given extension, for example
        // "err".
        DebugBase.writeTextFile(contextHolder.getContext(), buildFilepath(id, extension), reportText, false);

        if (isTest) {
            // Save state prior to upload
            saveAll();

            // Upload logs right away
            uploadLogs(true);
        }
    }

    // *********************************************************************
    //                          Log Upload Handling

    private static void scheduleUpload(boolean rebase, boolean interval) {
        if (interval) {
            // Interval uploads need a positive frequency and no upload already scheduled. For
            // example, last upload 1000, activity 5000 and frequency 3000 give a delta of 4000,
            // which is above 3000, so an upload is scheduled.
            if (uploadScheduled || (logUploadFrequency <= 0L)) {
                return;
            }

            long delta = getLastActivityTime() - lastUploadTime;
            if (delta <= logUploadFrequency) {
                return;
            }
        }

        // Cleared only at the end of uploadLogs, so at most one task is pending.
        uploadScheduled = true;
        DebugBase.runInBackground(new UploadTask(rebase));
    }

    private static void uploadLogs(boolean rebase) {
        try {
            lock.block();
            // The uploading flag keeps uploads one at a time. Each early return releases the lock
            // by hand.
            if (uploading) {
                lock.unblock();
                return;
            }
            GDirectory dir = HalFactory.openDirectory(contextHolder.getContext(), null, true);
            if (null == dir) {
                lock.unblock();
                return;
            }
            uploading = true;
            if (rebase) {
                // Dropping the path lets the previously active log be uploaded. The next entry
                // starts a new file.
                logFilePath = null;
            }
            String activeFile = logFilePath;
            // Files are read and uploaded without the lock, so logging can continue meanwhile.
            lock.unblock();

            String filename;
            // First pass to upload error reports
            // Second pass to upload log files
            GVector<String> files = dir.getContents();
            // Error reports go first, then log files.
            for (int i = 0; i < 2; ++i) {
                int k = 0;
                int count = files.length();
                while (k < count) {
                    filename = files.elementAt(k);
                    k++;

                    if (0 == i) {
                        if (!filename.endsWith(".err")) {
                            continue;
                        }
                    } else
                    if (1 == i) {
                        if (!filename.endsWith(".log")) {
                            continue;
                        }
                        // activeFile is a full path, so it is matched by suffix against the bare
                        // filename.
                        if (!Helpers.isEmpty(activeFile) && activeFile.endsWith(filename)) {
                            // We will be writing to the active file, don't read it, write it or delete it
                            continue;
                        }
                    }

                    // Files over 1 MiB (1048576 bytes) are skipped unless on Wi-Fi. They stay for
                    // a later upload.
                    if (shouldSkipFile(contextHolder, filename)) {
                        continue;
                    }

                    // These entries go through writeEntry, whose upload check returns early
                    // because uploadScheduled is still true.
                    log(Debug.NOTICE, "LogUpload - Starting " + filename);

                    StringBuilder uploadUrl = new StringBuilder(1024);
                    uploadUrl.append(logUrl);
                    uploadUrl.append("?type=");
                    uploadUrl.append(Platform.getOsName());
                    uploadUrl.append('_');
                    uploadUrl.append(StaticConfig.BUILD_NAME);
                    uploadUrl.append('_');
                    uploadUrl.append((i == 0) ? "error" : "log");
                    uploadUrl.append("&name=");
                    uploadUrl.append(Helpers.urlEncode(filename));
                    int code = DebugBase.httpUpload(contextHolder.getContext(), uploadUrl.toString(), filename);
                    // Only HTTP 200 deletes the file. Any other code leaves it for the next run.
                    if (200 == code) {
                        // Delete file
                        if (dir.deleteFile(filename)) {
                            log(Debug.NOTICE, "LogUpload - Finished " + filename);
                        } else {
                            log(Debug.NOTICE, "LogUpload - Failed to delete " + filename);
                        }
                    } else {
                        StringBuilder buf = new StringBuilder(1024);
                        buf.append("LogUpload - Failed [");
                        buf.append(code);
                        buf.append("] to upload ");
                        buf.append(filename);
                        log(Debug.ERROR, buf.toString());
                    }
                }
            }

        } catch (Exception e) {
            // With report true this also writes an error report.
            ex(e, true);
        }

        lock.block();
        // Set even if some files failed, so the next interval is counted from now.
        lastUploadTime = getLastActivityTime();
        uploading = false;
        uploadScheduled = false;
        lock.unblock();
    }

    private static long getLastActivityTime() {
        // Uses the last registered instance's time, or the current time if none is registered.
        int count = (null == glympses) ? 0 : glympses.size();
        if (count > 0) {
            // Use the time of the last registered Briroto
            return glympses.elementAt(count - 1).getTime();
        }
        return Concurrent.getTime();
    }

    private static boolean shouldSkipFile(GContextHolder context, String filename) {
        return (1048576L < DebugBase.getFileSize(context.getContext(), filename)) && !DebugBase.isOnWifi(context.getContext());
    }

    private static void saveAll() {
        try {
            if (null != glympses) {
                int count = glympses.size();
                for (int i = 0; i < count; ++i) {
                    // Save state
                    GBrirotoPrivate briroto = glympses.elementAt(i);
                    // Only started and active instances are saved.
                    if (briroto.isStarted() && briroto.isActive()) {
                        ((GConfigPrivate) briroto.getConfig()).save();
                        ((GUserManagerPrivate) briroto.getUserManager()).save();
                    }
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Runs uploadLogs through DebugBase.runInBackground.
     */
    private static class UploadTask implements Runnable {
        private boolean rebase;

        public UploadTask(boolean rebase) {
            this.rebase = rebase;
        }

        @Override
        public void run() {
            uploadLogs(rebase);
        }
    }
}
