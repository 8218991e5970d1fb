/*
 * Null-tolerant wrappers over String handling, number parsing and formatting, plus forwarders to
 * Debug for logging. Engine code calls these instead of the platform classes. Depending on the
 * method, a null string becomes an empty string, null or an empty vector. The parsers return 0
 * rather than throw, so a real 0 cannot be told apart from bad input.
 */
package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.core.GArray;
import com.briroto.android.lib.Debug;

import java.net.URLEncoder;

/**
 * Static helpers for strings, numbers and logging shared by the whole SDK. All of them accept
 * null where a string is expected.
 */
public class Helpers
{
    //==============================================================================================
    // Objects
    //==============================================================================================

    /**
     * Used wherever an object passes itself on, so that the reference handed out is the object.
     */
    public static <T> T wrapThis(T obj)
    {
        return obj;
    }

    public static <T> GArray<T> emptyIfNull(GArray<T> array)
    {
        // A fresh empty GVector on each call, so adding to the result never changes a shared
        // instance.
        return (null != array) ? array : new GVector<T>();
    }

    //==============================================================================================
    // Strings
    //==============================================================================================

    /**
     * Marks a string constant of the code; the string itself is returned.
     */
    public static String staticString(String str)
    {
        return str;
    }

    public static String emptyString()
    {
        return "";
    }

    public static boolean isEmpty(String str)
    {
        // Only null and zero length count as empty; a string of spaces is not.
        return (null == str) || (0 == str.length());
    }

    public static String safeStr(String str)
    {
        return (null == str) ? "" : str;
    }

    /**
     * Null gives an empty string.
     */
    public static String safeTrim(String str)
    {
        // trim removes characters up to U+0020, control characters included, but not other Unicode
        // spaces.
        return (null == str) ? "" : str.trim();
    }

    /**
     * Two nulls are equal; a null never equals a non-null.
     */
    public static boolean safeEquals(Object a, Object b)
    {
        return (null == a) ? (null == b) : a.equals(b);
    }

    public static boolean safeEqualsIgnoreCase(String a, String b)
    {
        // Same null rules as safeEquals, with String.equalsIgnoreCase comparing the characters.
        return (null == a) ? (null == b) : a.equalsIgnoreCase(b);
    }

    /**
     * At most len characters from start. For example ("abcdef", 1, 3) gives "bcd" and ("ab", 0, 5)
     * gives "ab".
     */
    public static String substrlen(String str, int start, int len)
    {
        if (null == str)
        {
            return null;
        }
        // Clamping end to the length lets len run past the string. The check below returns an
        // empty string when start is at or past the end, or when len is zero or less. A negative
        // start still throws from substring.
        int end = Math.min(str.length(), start + len);
        return (start >= end) ? "" : str.substring(start, end);
    }

    public static String substr(String str, int start)
    {
        // A start past the end gives an empty string, so ("abc", 5) gives "". A negative start
        // throws.
        return (null == str) ? null : str.substring(Math.min(start, str.length()));
    }

    /**
     * Splits at each occurrence of the literal delimiter, keeping empty parts. For example
     * ("a::b", ":") gives "a", "", "b". A null string gives an empty vector.
     */
    public static GVector<String> split(String str, String delimiter)
    {
        GVector<String> parts = new GVector<String>();
        if (null == str)
        {
            return parts;
        }
        int start = 0;
        int index;
        while (-1 != (index = str.indexOf(delimiter, start)))
        {
            parts.addElement(str.substring(start, index));
            start = index + delimiter.length();
        }
        // The text after the last delimiter is always added. A string without the delimiter gives
        // one part, "a:" gives "a" and "", and an empty string gives one empty part.
        parts.addElement(str.substring(start));
        return parts;
    }

    public static String replaceAll(String str, String regex, String replacement)
    {
        // regex is a regular expression, and $ in the replacement refers to groups, as in
        // String.replaceAll.
        return (null == str) ? null : str.replaceAll(regex, replacement);
    }

    public static char[] toCharArray(String str)
    {
        return (null == str) ? new char[0] : str.toCharArray();
    }

    public static String fromCharArray(char[] chars)
    {
        // A null array throws NullPointerException from the String constructor.
        return new String(chars);
    }

    public static boolean isLetter(char ch)
    {
        return Character.isLetter(ch);
    }

    public static boolean isDigit(char ch)
    {
        // Character.isDigit accepts the decimal digits of every script, not only 0 to 9.
        return Character.isDigit(ch);
    }

    /**
     * Keeps the digits and a leading '+', so "+1 (555) 010-2030" gives "+15550102030".
     */
    public static String getDigitsString(String str)
    {
        StringBuilder sb = new StringBuilder();
        if (null != str)
        {
            for (int i = 0; i < str.length(); ++i)
            {
                char ch = str.charAt(i);
                // A '+' is kept only while nothing has been appended yet. So "++1" gives "+1", "
                // +1" gives "+1" and "1+2" gives "12".
                if (Character.isDigit(ch) || (('+' == ch) && (0 == sb.length())))
                {
                    sb.append(ch);
                }
            }
        }
        return sb.toString();
    }

    /**
     * UTF-8 form encoding, as for query parameters. Null gives an empty string.
     */
    public static String urlEncode(String str)
    {
        if (null == str)
        {
            return "";
        }
        try
        {
            // URLEncoder writes a space as '+', so "a b&c" gives "a+b%26c". If encoding fails, the
            // text is returned unencoded.
            return URLEncoder.encode(str, "UTF-8");
        }
        catch (Exception e)
        {
            return str;
        }
    }

    /**
     * Replaces every character other than letters, digits, '.', '-' and '_' by '_', so
     * "1.2 (beta)" gives "1.2__beta_".
     */
    public static String filenameEncode(String str)
    {
        if (null == str)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); ++i)
        {
            char ch = str.charAt(i);
            // Only ASCII letters and digits pass, so "café" gives "caf_". A character outside the
            // Basic Multilingual Plane is two chars and becomes "__".
            boolean safe = ((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z')) ||
                ((ch >= '0') && (ch <= '9')) || ('.' == ch) || ('-' == ch) || ('_' == ch);
            sb.append(safe ? ch : '_');
        }
        return sb.toString();
    }

    /**
     * A duration in milliseconds as "h:mm:ss", or "m:ss" under an hour; without seconds as "h:mm".
     * For example 3725000 gives "1:02:05" with seconds and "1:02" without.
     */
    public static String formatDuration(Context context, long millis, boolean withSeconds)
    {
        // Negative durations print as zero, and the context is not used. Hours are not capped, so
        // 90000000 gives "25:00:00". Without seconds, 125000 gives "0:02".
        long totalSeconds = Math.max(0L, millis) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds / 60L) % 60L;
        long seconds = totalSeconds % 60L;
        if (!withSeconds)
        {
            return String.format("%d:%02d", hours, minutes);
        }
        if (0 == hours)
        {
            return String.format("%d:%02d", minutes, seconds);
        }
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    //==============================================================================================
    // Numbers
    //==============================================================================================

    public static String toString(long value)
    {
        return Long.toString(value);
    }

    /**
     * Rounded to the given number of decimals, so (2.345, 1) gives "2.3" and (149.9, 0) gives "150".
     */
    public static String toString(double value, int decimals)
    {
        // Locale.US keeps '.' as the decimal separator whatever the device's locale.
        return String.format(java.util.Locale.US, "%." + decimals + "f", value);
    }

    /**
     * 0 when the string is not a number.
     */
    public static long toLong(String str)
    {
        try
        {
            // trim lets surrounding spaces through. Null, empty text, decimals such as "1.5" and
            // values outside the long range all land in the catch and give 0.
            return Long.parseLong(str.trim());
        }
        catch (Exception e)
        {
            return 0L;
        }
    }

    /**
     * 0 when the string is not a number.
     */
    public static double toDouble(String str)
    {
        try
        {
            // Besides plain decimals, parseDouble accepts forms such as "1e3", "NaN", "Infinity"
            // and a trailing 'd' or 'f'; null gives 0.
            return Double.parseDouble(str.trim());
        }
        catch (Exception e)
        {
            return 0.0;
        }
    }

    public static int floatToIntBits(float value)
    {
        // Every NaN maps to the same single bit pattern.
        return Float.floatToIntBits(value);
    }

    public static long doubleToLongBits(double value)
    {
        return Double.doubleToLongBits(value);
    }

    //==============================================================================================
    // Logging
    //==============================================================================================

    public static void log(int level, String entry)
    {
        // The logging helpers forward their arguments unchanged to Debug, which decides levels and
        // output.
        Debug.log(level, entry);
    }

    public static void dumpPackets(String dump)
    {
        Debug.dumpPackets(dump);
    }

    public static void initDebug(GContextHolder contextHolder)
    {
        Debug.init(contextHolder);
    }

    public static void overrideLoggingLevels(int fileLevel, int debugLevel)
    {
        Debug.overrideLoggingLevels(fileLevel, debugLevel);
    }

    /**
     * The more verbose of the file and console levels.
     */
    public static int getDebugLevel()
    {
        return Debug.getLevel();
    }
}
