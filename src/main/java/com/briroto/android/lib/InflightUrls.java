/*
 * Builds the in-flight entry URL for action 1 and returns null for any other action. After the
 * entry point come, when a profile is given, a slash and the destination, flight, tail and
 * optional airline values, then the URL-encoded access token and Gogo token when they are not
 * empty; next carries the separator so the first parameter gets '?' and later ones '&'.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 *  Static class for building up in-flight URLs (paths) to executed for specific actions.
 */
class InflightUrls
{
    public static String buildActionUrl(int action, String gogoToken, GPrimitive profile, String accessToken)
    {
        String url = null;

        //  Check for ENTRY action
        if(1 == action) {
            StringBuilder sb = new StringBuilder(256);
            sb.append(HandoffConstants.BRIROTO_INFLIGHT_ENTRY_POINT());

            // Stays '?' without a profile, so with only a Gogo token the result is the entry point
            // plus "?gogo=" and the encoded token, with no slash.
            char next = '?';

            if(profile != null) {
                sb.append("/");
                next = '?';
                sb.append(next);
                sb.append("dest=");
                // Profile values are appended as read, without URL encoding.
                sb.append(profile.getString(Helpers.staticString("destination_airport_code")));
                sb.append("&flight=");
                sb.append(profile.getString(Helpers.staticString("airline_flight_no")));
                sb.append("&tail=");
                sb.append(profile.getString(Helpers.staticString("tail_number")));

                String airlineCode = profile.getString(Helpers.staticString("airline_code"));
                if(!Helpers.isEmpty(airlineCode)) {
                    sb.append("&airline=");
                    sb.append(airlineCode);
                }
                next = '&';
            }

            //  Access token
            if(!Helpers.isEmpty(accessToken)) {
                sb.append(next);
                sb.append("token=");
                sb.append(Helpers.urlEncode(accessToken));
                next = '&';
            }

            //  Gogo token
            if(!Helpers.isEmpty(gogoToken)) {
                sb.append(next);
                sb.append("gogo=");
                sb.append(Helpers.urlEncode(gogoToken));
            }

            url = sb.toString();
        }

        return url;
    }
}
