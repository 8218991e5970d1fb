/*
 * Holds fixed settings for the SDK: API URL pieces, a client identifier, SDK version numbers, and
 * default behaviour flags and timings. The URL and identifier values are methods that build a new
 * string through CoreFactory on every call, rather than shared constants.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;

public class Config 
{
    // URL Config
    static public String HTTPS() { return CoreFactory.createString("https://"); }
    static public String API_VERSION() { return CoreFactory.createString("/api/v1/"); }
    static public String BASE_URL() { return CoreFactory.createString("api.enterprise.briroto.com"); }
    static public String CLIENT_ID() { return CoreFactory.createString("YOUR_CLIENT_ID"); }
    static final public int MIN_SDK_BUILD = 1;
    
    // EnRoute SDK Version
    static final public int ENROUTE_SDK_MAJOR = 2;
    static final public int ENROUTE_SDK_MINOR = 12;
    static final public int ENROUTE_SDK_STATUS = 0;
    static final public int ENROUTE_SDK_BUILD = 43;
    static final public int ENROUTE_SDK_ITER = 0;
    static final public int ENROUTE_SDK_BUGFIX = 0;

    // Default Config
    public static final boolean AUTO_EXTEND = true;
    public static final boolean SHARE_SPEED = true;
    public static final boolean AUTO_REFRESH = false;
    public static final boolean CONFIRM_DURATION = true;
    public static final long XOA_DEFAULT_GEOFENCE_FILTER_RADIUS = 50000;
    public static final int USER_MESSAGE_PARTNER_ID = 2152;
    /**
     * The timing values are products written out in the code: this one is 60000,
     * DEFAULT_STOPOVER_TIME is 360000, AUTO_REFRESH_PERIOD is 30000 and DEFAULT_DURATION is
     * 3600000.
     */
    static final public long DEFAULT_ETA_QUERY_PERIOD = 60 * 1000;
    static final public long DEFAULT_STOPOVER_TIME = 6 * 60 * 1000;
    static final public long AUTO_REFRESH_PERIOD = 30 * 1000;
    static final public long DEFAULT_GEO_TRIGGER_RADIUS = 100;
    public static final int DEFAULT_DURATION = 60 * 60 * 1000;
    /**
     * Unlike its neighbours, this delay is a method; it returns 5000.
     */
    static public long MANUAL_REFRESH_DELAY() { return 5*1000; }
}
