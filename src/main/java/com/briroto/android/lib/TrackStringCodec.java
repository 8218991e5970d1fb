package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonToken;
import com.briroto.android.lib.json.JsonTokener;

import java.util.Enumeration;

/**
 * Encodes a track as space-separated "lat,lng" pairs of micro-degree deltas and parses that format
 * back.
 */
class TrackStringCodec
{
    // Encoded track example:
    // "-219,2384 444,217 141,-1198 -1034,-727 ..."
    //

    /**
     * Generates a string for the given track. Default accuracy is 6 decimal
     * places, anything less is truncated. For each position, two numbers are
     * generated. Positions are separated by a space.  The first number is the
     * latitude offset from the previous point and the second is the longitude
     * offset.  For the very first point, the offset is from {0,0}.
     *
     * @param   track   Track object
     * @return  Encoded track string
     */
    public static String encode(GTrack track)
    {
        // First verify there's actually something to do
        if (track == null)
        {
            return null;
        }
        int len = track.length();
        // An empty track encodes to null, not to an empty string.
        if (len == 0)
        {
            return null;
        }

        // Scale factor to micro degrees
        int multiplier = 1000000;

        // Rough capacity estimate per point
        final StringBuilder sb = new StringBuilder(len * 20);

        // For each lat/lng, generate deltas from the previous point, using
        // micro degrees to truncate to 6 point precision
        int i = 0;
        double prev_lat = 0;
        double prev_lng = 0;
        for (Enumeration<GLocation> locEnum = track.getLocations().elements(); locEnum.hasMoreElements(); ++i)
        {
            // Append delta lat & lng
            GLocation loc = locEnum.nextElement();
            double lat = loc.getLatitude();
            // Each coordinate is truncated to micro degrees before subtracting, so summing the
            // deltas gives back the truncated value with no drift. For example, 47.6062095 after
            // 47.6 gives 47606209 - 47600000 = 6209. The cast truncates toward zero, and ±180
            // degrees fits easily in an int.
            sb.append((int)(lat * multiplier) - (int)(prev_lat * multiplier));
            sb.append(',');
            double lng = loc.getLongitude();
            sb.append((int)(lng * multiplier) - (int)(prev_lng * multiplier));

            // Separate points by space
            if (i != len - 1)
            {
                // No trailing space after the last pair. This relies on len matching the number of
                // enumerated locations.
                sb.append(' ');
            }

            // Save off lat and lng as previous for next delta point
            prev_lat = lat;
            prev_lng = lng;
        }

        // All done, return the string
        return sb.toString();
    }

    /**
     * Parses the given string for a track and returns it.
     *
     * @param   s   Format described above
     * @return  Parsed track
     */
    public static GTrack decode(String s)
    {
        // First verify there's actually something to do
        if (Helpers.isEmpty(s))
        {
            // Only null or empty input gives null. Non-empty text with no valid pair gives an
            // empty track.
            return null;
        }

        // Parse into a new track
        GTrackPrivate track = new TrackImpl();

        // Each position is a "lat,lng" pair of deltas in micro degrees. A pair
        // may be followed by a comma and a third number, which is skipped.
        // Parsing stops at the first token that does not fit this pattern.

        // Tokenize and prepare reuse for performance (eek)
        JsonTokener tokener = new JsonTokener();
        // The same token object is reused. Its fields must be read after each readToken call,
        // before the next one.
        JsonToken token = tokener.getToken();
        int len = s.length();
        char[] chars = s.toCharArray();
        tokener.init(chars, 0, len);
        tokener.readToken();

        // Parse example string for track
        double lat = 0.0, lng = 0.0;
        // The loop leaves only through a break, on the first token that does not fit the pattern.
        while (true)
        {
            // If not a long or a double, end
            double delta;
            if (7 == token._type) // long
            {
                delta = Helpers.toLong(new String(chars, token._start, token._end - token._start));
            }
            else if (8 == token._type) // double
            {
                delta = Helpers.toDouble(new String(chars, token._start, token._end - token._start));
            }
            else
            {
                break;
            }
            // A latitude with no following longitude is dropped, because every break happens
            // before the point is added.
            lat += delta;

            // If not comma, end
            tokener.readToken();
            if (12 != token._type)
            {
                break;
            }

            // If not a long or a double, end
            tokener.readToken();
            if (7 == token._type)
            {
                delta = Helpers.toLong(new String(chars, token._start, token._end - token._start));
            }
            else if (8 == token._type)
            {
                delta = Helpers.toDouble(new String(chars, token._start, token._end - token._start));
            }
            else
            {
                break;
            }
            lng += delta;

            // Optional comma after lng; if present, the number after it is skipped
            tokener.readToken();
            if (12 == token._type)
            {
                tokener.readToken();
                if (7 == token._type || 8 == token._type)
                {
                    tokener.readToken();
                }
                else
                {
                    break;
                }
            }

            // Add core for the given lat lng we just parsed
            track.addCore(new Location(0L, lat / 1000000.0, lng / 1000000.0, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN));
        }

        // All done, return the track
        return track;
    }
}
