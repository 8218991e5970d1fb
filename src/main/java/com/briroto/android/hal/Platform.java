/*
 * Gives facts read from Build, the default Locale and TimeZone, the current thread and the app's
 * Context, and offers small services built on the JDK. Every method is static and reads its answer
 * at call time, so a change of locale, time zone or notification setting shows at the next call.
 * Methods that touch the PackageManager or a digest catch their failures and return a fallback
 * instead of throwing. Push availability reads the process-wide context from AndroidContextHolder,
 * so before that is set it reports the unknown state.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Facts about the device, the OS and the app, and a few platform services (random ids, hashing,
 * collation).
 */
public class Platform
{
    /**
     * One generator shared by every getRandom4Hex call rather than one per call.
     */
    private static final SecureRandom _random = new SecureRandom();

    //==============================================================================================
    // OS and device
    //==============================================================================================

    public static String getOsName()
    {
        return "android";
    }

    public static String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * Brand and model, for example "google Pixel 7".
     */
    public static String getDeviceName()
    {
        return getDeviceBrand() + " " + getDeviceModel();
    }

    public static String getDeviceBrand()
    {
        return Build.BRAND;
    }

    public static String getDeviceModel()
    {
        return Build.MODEL;
    }

    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public static String getRegion()
    {
        return Locale.getDefault().getCountry();
    }

    /**
     * The current offset of the default time zone, for example -18000 for UTC-5.
     */
    public static long secondsFromGMT()
    {
        // getOffset takes the current instant, so any daylight saving in force now is included;
        // milliseconds divide down to seconds, for example UTC+5:30 gives 19800000 / 1000 = 19800.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    public static long getThreadId()
    {
        return Thread.currentThread().getId();
    }

    public static String getThreadName()
    {
        return Thread.currentThread().getName();
    }

    /**
     * Local time as "yyyyMMdd-HHmmss.SSS", which also serves in file names.
     */
    public static String timeToString(long time)
    {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; Locale.US keeps
        // the digits ASCII whatever the user's locale, and the default time zone applies, so time
        // 0 in UTC reads 19700101-000000.000.
        return new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.US).format(new Date(time));
    }

    //==============================================================================================
    // App
    //==============================================================================================

    /**
     * The package name.
     */
    public static String getAppId(Context context)
    {
        return context.getPackageName();
    }

    /**
     * The app's label, or its package name when it has none.
     */
    public static String getAppName(Context context)
    {
        // Any failure of the label lookup is swallowed, so the package name below still answers.
        try
        {
            ApplicationInfo info = context.getApplicationInfo();
            CharSequence label = context.getPackageManager().getApplicationLabel(info);
            if (null != label && 0 != label.length())
            {
                return label.toString();
            }
        }
        catch (Throwable t)
        {
        }
        return context.getPackageName();
    }

    /**
     * The version name, or an empty string when it cannot be read.
     */
    public static String getAppVersion(Context context)
    {
        try
        {
            // Flags 0 asks for the basic package info only; an unknown package name throws and
            // lands in the catch.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return Helpers.safeStr(version);
        }
        catch (Throwable t)
        {
            return "";
        }
    }

    //==============================================================================================
    // Push
    //==============================================================================================

    /**
     * "kindleadm" on Amazon devices, "google" everywhere else.
     */
    public static String getPushType()
    {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) ? "kindleadm" : "google";
    }

    /**
     * 2 unavailable when no push client is in the app, 4 denied when the user turned the app's
     * notifications off, 3 available otherwise; 1 unknown before any context is known.
     */
    public static int getPushAvailability()
    {
        // Checked first: without a context neither the client nor the notification setting can be
        // asked.
        Context context = AndroidContextHolder.getAppContext();
        if (null == context)
        {
            return 1;
        }
        // The push type picks which client to probe, so an Amazon device never asks about FCM.
        boolean client = Helpers.safeEquals(getPushType(), "google") ? FCM.isAvailable() : ADMWrapper.isAvailable();
        if (!client)
        {
            return 2;
        }
        // Only reached with a client present, so the denied result always means a client exists
        // but notifications are off.
        return NotificationManagerCompat.from(context).areNotificationsEnabled() ? 3 : 4;
    }

    //==============================================================================================
    // Ids, hashing and text
    //==============================================================================================

    /**
     * A new random UUID, for example "1b4e28ba-2fa1-11d2-883f-0016d3cca427".
     */
    public static String generateDeviceId()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Four random lower-case hex digits.
     */
    public static String getRandom4Hex()
    {
        // nextInt(0x10000) gives 0 to 65535, and %04x pads to four digits, so 10 becomes 000a.
        return String.format("%04x", _random.nextInt(0x10000));
    }

    /**
     * SHA-1 of the UTF-8 bytes, as 40 lower-case hex digits. Null hashes as an empty string.
     */
    public static String sha1(String str)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(Helpers.safeStr(str).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(40);
            for (byte b : digest)
            {
                // Masking with 0xff makes a negative byte positive so it prints as two digits, for
                // example -1 becomes 255, which prints as ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            // Null when SHA-1 or UTF-8 is unavailable.
            return null;
        }
    }

    /**
     * Compares as the user's language sorts.
     */
    public static int compareStrings(String a, String b)
    {
        // Uses the default locale as it is at the time of the call.
        return Collator.getInstance().compare(a, b);
    }

    /**
     * Android lists contacts by their display name: 2 sorts by full name (1 would be first names,
     * any other value last names).
     */
    public static int getContactsSortOrder()
    {
        return 2;
    }
}
