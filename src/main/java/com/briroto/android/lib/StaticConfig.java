/*
 * Holds fixed strings, passed through Helpers.staticString instead of used as bare literals, plus
 * two public static fields the app or a test may overwrite at run time; all members are static and
 * the class keeps no instance state.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Build-time settings: URL schemes and fixed hosts, the build name that log uploads carry, and
 * how the job queues stop.
 */
public class StaticConfig
{
    /**
     * Set by the app through setBuildName; log uploads are typed <os>_<build>_error|log.
     */
    public static String BUILD_NAME = "sdk";

    /**
     * Schemes are kept apart from hosts so a caller joins one with a host such as
     * SNAPSHOT_BASE_URL.
     */
    public static String HTTP() { return Helpers.staticString("http://"); }
    public static String HTTPS() { return Helpers.staticString("https://"); }

    /**
     * Put between a host and an API path such as "invites/...".
     */
    public static String BASE_URL_SUFFIX() { return Helpers.staticString("/api/v1/"); }

    /**
     * Host that renders invite snapshots; the scheme and BASE_URL_SUFFIX are added to it. A setting,
     * so that another host (a test's server) can render them.
     */
    public static String SNAPSHOT_BASE_URL = "snapshot.briroto.com";

    /**
     * Default log upload URL, until the server's config sends logging.url.
     */
    public static String LOG_URL() { return Helpers.staticString("https://logs.briroto.com/upload"); }

    /**
     * A running HttpURLConnection request can't be cut short, so stopping a job queue doesn't wait
     * for its worker threads.
     */
    public static boolean canAbortNetworkRequest()
    {
        // A constant, so every queue stop takes the same no-wait path.
        return false;
    }
}
