/*
 * Assembles the plain-text pieces used for SDK debug and error reporting: a URL query string
 * describing the app, device, time zone and locale; a device id built from time, random hex and
 * device facts; a multi-line error report; and a per-platform status summary. The methods share
 * only the four static fields at the bottom, which callers set beforehand. buildDeviceId reads
 * deviceId, and buildReport reads baseUrl, applicationKey and contextHolder, calling getContext on
 * contextHolder, so that field must be non-null first. Each method returns a new String and keeps
 * no builder between calls.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.DebugBase;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Contains utility functions for generating SDK debug reports
 */
/*package*/ class DebugReports
{
    /**
     * Build and return query parameters for error report/log requests
     * @return Query parameters string
     */
    public static String buildQueryParams(GContextHolder contextHolder) {
        // Each field is appended as key=value, the first without a leading '&' and the rest
        // prefixed by it; only the app name and device name go through Helpers.urlEncode, the
        // other values are appended as returned.
        StringBuilder sb = new StringBuilder(512);

        sb.append("app=");
        sb.append(Helpers.urlEncode(Platform.getAppName(contextHolder.getContext())));

        sb.append("&ver=");
        sb.append(Platform.getAppVersion(contextHolder.getContext()));

        // The API version is written as three fixed numbers joined by dots, the same triple used
        // in buildReport.
        sb.append("&api=");
        sb.append(2);
        sb.append('.');
        sb.append(48);
        sb.append('.');
        sb.append(172);

        sb.append("&os=");
        sb.append(Platform.getOsName());

        sb.append("&osver=");
        sb.append(Platform.getOsVersion());

        sb.append("&device=");
        sb.append(Helpers.urlEncode(Platform.getDeviceName()));

        sb.append("&build=");
        sb.append(StaticConfig.BUILD_NAME);

        sb.append("&tz=");

        // The offset from GMT is in seconds and is printed as [-]HH:MM; positive offsets get no
        // '+' sign.
        long tz = Platform.secondsFromGMT();

        // Java division and remainder truncate toward zero, so both parts keep the offset's sign
        // and are made positive here, with the sign written once below. Example: tz = -19800 gives
        // tz / 3600 = -5 and (tz % 3600) / 60 = -30, so the text is -05:30.
        long tzHours = Math.abs(tz / 3600);
        long tzMinutes = Math.abs((tz % 3600) / 60);

        // The sign is tested on tz rather than on the hours, so an offset of -1800 still prints as
        // -00:30 even though its hour part is zero.
        if (tz < 0) {
            sb.append('-');
        }

        // Pads to two digits; values of 10 or more are appended as they are.
        if (tzHours < 10) {
            sb.append('0');
        }
        sb.append(tzHours);

        sb.append(':');

        if (tzMinutes < 10) {
            sb.append('0');
        }
        sb.append(tzMinutes);

        sb.append("&locale=");
        sb.append(Platform.getLanguage());

        sb.append("&region=");
        sb.append(Platform.getRegion());

        return sb.toString();
    }

    /**
     * Build and return device id to uniquely identify device
     * @param contextHolder GContextHolder instance
     * @param currentTime Current time
     * @param viaSdk Whether to mark the id as release rather than debug
     * @return Device id
     */
    public static String buildDeviceId(GContextHolder contextHolder, long currentTime, boolean viaSdk) {
        // Parts are joined by underscores in a fixed order: time, random hex, device id, build
        // name, API version, release/debug marker, language, OS version, brand and model. The
        // marker carries its own underscores on both sides, so no extra separator is added before
        // the language.
        StringBuilder builder = new StringBuilder(256);

        //add timestamp
        builder.append(Platform.timeToString(currentTime));
        builder.append('_');

        //entropy
        builder.append(Platform.getRandom4Hex());

        //add unique device id
        builder.append('_');
        // Reads the static deviceId set by the caller; while it is null a fixed placeholder string
        // is used, so the id always has this segment.
        String devId = deviceId;
        if (devId == null) {
            devId = Helpers.staticString("unknown-device-id");
        }
        builder.append(devId);

        //add app build name
        builder.append('_');
        builder.append(StaticConfig.BUILD_NAME);

        //add api version
        builder.append('_');
        // Unlike the query string, the version here is written as major.minor_patch, with an
        // underscore before the last number.
        builder.append(2);
        builder.append('.');
        builder.append(48);
        builder.append('_');
        builder.append(172);

        //add release or debug
        if(viaSdk)
            builder.append("_R_");
        else
            builder.append("_D_");

        //add lang
        builder.append(Platform.getLanguage());

        //add os version
        builder.append('_');
        builder.append(Platform.getOsVersion());

        //add device brand
        builder.append('_');
        builder.append(Platform.getDeviceBrand());

        //add device model
        builder.append('_');
        builder.append(Platform.getDeviceModel());

        return builder.toString();
    }

    /**
     * Build and return error report string
     * @param reportName Name of report
     * @param currentTime Current time
     * @param runtime Runtime
     * @param details Message with error details
     * @return Error report string
     */
    public static String buildReport(String reportName, long currentTime, String runtime, String details) {
        StringBuilder report = new StringBuilder(10240);
        // Helpers.substrlen with start 0 and length 6 keeps only the leading characters of the
        // application key, and '...' is appended after it below.
        String key = Helpers.substrlen(Helpers.safeStr(applicationKey), 0, 6);
        report.append("Properties:");
        report.append("\n");
        report.append("Report Name:       ");
        report.append(reportName);
        report.append("\n");
        report.append("Base Url:          ");
        report.append(Helpers.safeStr(baseUrl));
        report.append("\n");
        report.append("Application Key:   ");
        report.append(key);
        report.append("...");
        report.append("\n");
        report.append("Api Version:       ");
        report.append(2);
        report.append('.');
        report.append(48);
        report.append('.');
        report.append(172);
        report.append("\n");
        // The full version repeats the three-part version and adds three more fixed numbers.
        report.append("Api Version Full:  ");
        report.append(2);
        report.append('.');
        report.append(48);
        report.append('.');
        report.append(172);
        report.append('.');
        report.append(1);
        report.append('.');
        report.append(0);
        report.append('.');
        report.append(0);
        report.append("\n");
        report.append("App Build Name:    ");
        report.append(StaticConfig.BUILD_NAME);
        // DebugBase.appendReport adds platform-specific lines to the same builder, using the
        // static contextHolder, which must already be set.
        DebugBase.appendReport(contextHolder.getContext(), report);
        // The runtime and details sections are each preceded by a blank line and are left out
        // entirely when Helpers.isEmpty reports their string as empty.
        if (!Helpers.isEmpty(runtime)) {
            report.append("\n");
            report.append("\n");
            report.append("Runtime:");
            report.append(runtime);
        }
        if (!Helpers.isEmpty(details)) {
            report.append("\n");
            report.append("\n");
            report.append("Error Details:");
            report.append(details);
        }

        return report.toString();
    }

    /**
     * Build and return string report given Briroto platform array
     * @param glympses Platforms list
     * @param useVerboseReport Extended report
     * @return String report
     */
    public static String buildPlatformsReport(GVector<GBrirotoPrivate> glympses, boolean useVerboseReport) {
        // Check for empty list first
        if ((glympses == null) || (glympses.size() == 0)) {
            // A null or empty vector yields just this one line instead of an empty report.
            return Helpers.staticString("\nNo platforms found");
        }

        // One time sample is taken for the whole report, so every platform's lifetime and state
        // duration are measured against the same moment.
        long currentTime = Concurrent.getTime();
        StringBuilder report = new StringBuilder(10240);

        // Write summary information for each Briroto platform
        int brirotoCount = glympses.size();
        for (int i = 0; i < brirotoCount; ++i) {
            // Write New Platform Report
            GBrirotoPrivate briroto = glympses.elementAt(i);

            // A platform that is not started contributes only this line; its config, accounts,
            // timing and tickets are not read.
            if (!briroto.isStarted()) {
                report.append("\n");
                report.append("Not started platform found");
                continue;
            }

            // The platform's config is cast to GConfigPrivate to reach its raw contents, device id
            // and accounts.
            GConfigPrivate config = (GConfigPrivate)briroto.getConfig();

            report.append("\n");
            report.append("Config:            ");
            report.append(JsonSerializer.toString(config.getContents()));

            report.append("\n");
            report.append("Device Id:         ");
            report.append(Helpers.safeStr(config.getDeviceId()));

            // Accounts are reduced to a vendor-to-username map before printing, so only the "un"
            // value of each account is serialized, not the whole account object.
            GPrimitive accounts = config.getAccounts();
            if (accounts != null && accounts.size() != 0)
            {
                GPrimitive accountsToPrint = new Primitive(2);
                Enumeration<String> vendors = accounts.getKeys();
                while (vendors.hasMoreElements())
                {
                    String vendor = vendors.nextElement();
                    GPrimitive account = accounts.get(vendor);
                    // Vendors whose account entry is null are skipped, so the printed map can have
                    // fewer keys than accounts.
                    if (account == null)
                    {
                        continue;
                    }

                    String username = account.getString(Helpers.staticString("un"));
                    accountsToPrint.put(vendor, username);
                }
                report.append("\n");
                report.append("Accounts:          ");
                report.append(JsonSerializer.toString(accountsToPrint));
            }

            // The four timing lines are written only when the platform has a corrected-time
            // object.
            GCorrectedTime ct = briroto.getCorrectedTime();
            if(ct != null) {
                report.append("\n");
                report.append("Lifetime:          ");
                // Time differences are divided by 1000 with integer division, so a difference of
                // 90500 prints as 90.
                report.append((currentTime - ct.getPlatformStartTime()) / 1000);

                report.append("\n");
                report.append("Switches:          ");
                report.append(ct.getStateChangesCount());

                report.append("\n");
                report.append("State:             ");
                report.append(briroto.isActive() ? "active" : "passive");

                report.append("\n");
                report.append("State Duration:    ");
                report.append((currentTime - ct.getLastStateChangeTime()) / 1000);
            }

            // The verbose section prints the total ticket count and then the invite codes of at
            // most the first three tickets, each preceded by a space.
            if (useVerboseReport)
            {
                // write tracked tickets
                GHistoryManager historyManager = briroto.getHistoryManager();
                if (null != historyManager)
                {
                    GArray<GTicket> tickets = historyManager.getTickets();
                    if (null != tickets)
                    {
                        final int ticketsCount = tickets.length();
                        if (0 != ticketsCount)
                        {
                            report.append("\n");
                            report.append("Tickets Count:     ");
                            report.append(ticketsCount);
                            report.append("\n");
                            report.append("Tickets:          ");

                            // With 5 tickets, ticketsToPrint is 3, so indices 0 to 2 are examined;
                            // a ticket that is null, has no invites, or whose first invite is null
                            // or has an empty code prints nothing, so fewer than three codes may
                            // appear.
                            int ticketsToPrint = Math.min(ticketsCount, 3);
                            for (int i2 = 0; i2 < ticketsToPrint; ++i2)
                            {
                                GTicket ticket = tickets.at(i2);
                                if (null == ticket)
                                {
                                    continue;
                                }

                                GArray<GInvite> invites = ticket.getInvites();
                                if ((null == invites) || (0 == invites.length()))
                                {
                                    continue;
                                }

                                GInvite invite = invites.at(0);
                                if (null == invite)
                                {
                                    continue;
                                }

                                String shortCode = invite.getCode();
                                if (!Helpers.isEmpty(shortCode))
                                {
                                    report.append(' ');
                                    report.append(shortCode);
                                }
                            }
                        }
                    }
                }
            }
        }

        return report.toString();
    }


// Context, base URL, app key and device id for debug reports
    public static GContextHolder contextHolder;
    /**
     * baseUrl passes through Helpers.safeStr in buildReport, applicationKey is printed only as its
     * leading characters, and deviceId is replaced by a placeholder in buildDeviceId while null.
     */
    public static String baseUrl;
    public static String applicationKey;
    public static String deviceId;
}
