/*
 * Fetches a route between two points from the Directions web service and hands the result to a
 * GDirectionsPrivate request. onPreProcess builds the URL from the request's origin, destination
 * and travel mode. onProcessResponse streams the JSON body through DirectionsJsonHandler, which
 * picks out the duration, distance and overview polyline. onComplete then copies those into the
 * request or marks it failed. The handler field links the last two steps: it stays null unless a
 * response was parsed.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonParser;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;
import com.briroto.android.lib.json.JsonParser;

class DirectionsJob extends HttpJob
{
    private GDirectionsPrivate request;
    private DirectionsJsonHandler handler;

    public DirectionsJob(GDirectionsPrivate request)
    {
        this.request = request;
    }

    @Override
    public void onPreProcess()
    {
        // build URL
        StringBuilder sb = new StringBuilder(256);
        sb.append("https://maps.googleapis.com/maps/api/directions/json?sensor=true");

        // add parameters
        GLatLng origin = request.getOrigin();
        sb.append("&origin=");
        sb.append(origin.getLatitude());
        sb.append(',');
        sb.append(origin.getLongitude());
        GLatLng dest = request.getDestination();
        sb.append("&destination=");
        sb.append(dest.getLatitude());
        sb.append(',');
        sb.append(dest.getLongitude());

        // add parameters - travel mode
        int travelMode = request.getTravelMode();
        // Codes 5, 3, 1 and 2 map to the service's mode names; any other code adds no mode
        // parameter at all, unlike RouteJob, which falls back to drive.
        switch (travelMode)
        {
        case 5:
            sb.append("&mode=transit");
            break;
        case 3:
            sb.append("&mode=walking");
            break;
        case 1:
            sb.append("&mode=driving");
            break;
        case 2:
            sb.append("&mode=bicycling");
            break;
        }

        // and set URL on connection
        String url = sb.toString();
        _httpConnection.setUrl(url);
    }

    @Override
    public void onProcessResponse()
    {
        // Verify status code
        if (!isSucceeded())
        {
            // Nothing is parsed here, so handler stays null and onComplete reports failure.
            return;
        }

        // Parse response
        GJsonParser jsonParser = new JsonParser();
        handler = new DirectionsJsonHandler();
        jsonParser.pushHandler(handler);
        String sz = _httpConnection.getResponseDataString();
        jsonParser.parse(sz);
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        // Generate result
        if (handler != null)
        {
            // apply distance to route
            GTrackPrivate route = handler.getTrack();
            // Route is null when no points value was seen or it decoded to nothing; request.set
            // below still runs then, with a null route and whatever eta was parsed (0 if none).
            if (route != null)
            {
                route.setDistance(handler.getDistance());
            }

            // set info
            request.set(request.getRequestTime(), handler.getEta(), route);
        }
        else
        {
            request.failed();
        }
    }

    @Override
    public void onAbort()
    {
        // Let listener know about error
        super.onAbort();
        request.failed();
    }

    @Override
    public boolean checkResponse(int code, int contentLength)
    {
        return (200 == code) && (0 != contentLength);
    }

    @Override
    public int getRetryInterval(int numAttempts)
    {
        // failure happened, never retry
        return -1;
    }

    private static class PolylineDecoder
    {
        /**
         * Decodes the encoded polyline format: each coordinate is a zigzag-encoded signed delta
         * split into 5-bit chunks, stored as characters offset by 63, with the 0x20 bit marking
         * that another chunk follows.
         */
        public static GTrackPrivate decodePolyline(String polylineString)
        {
            if (Helpers.isEmpty(polylineString))
            {
                return null;
            }

            GTrackPrivate route = new TrackImpl(1);
            char[] polyline = polylineString.toCharArray();
            int polylineLength = polylineString.length();

            int index = 0;
            int lat = 0;
            int lng = 0;

            while (index < polylineLength)
            {
                int updateVariable = 0;
                int result = 0;
                int shifter = 0;
                int shift = 0;
                do
                {
                    // The first backslash of a doubled pair is decoded as a normal character and
                    // the second is skipped.
                    shifter = polyline[index++];

                    /* Check for escape characters, and discard them if present. */
                    if (shifter == '\\' && polyline[index] == '\\')
                    {
                        index++;
                    }
                    // For example, 'A' (65) gives 2, which lacks the 0x20 bit, so the loop ends
                    // after that one character.
                    shifter -= 63;
                    result |= (shifter & 0x1f) << shift;
                    shift += 5;
                }
                while (shifter >= 0x20);

                // The lowest bit holds the sign: result 2 is even and becomes +1, while result 1
                // (from '@') is odd and becomes ~0 = -1.
                if ((result & 1) != 0)
                {
                    updateVariable = ~(result >> 1);
                }
                else
                {
                    updateVariable = (result >> 1);
                }

                // lat is a running total in units of 1e-5 degrees, so a delta of +1 moves the
                // point by 0.00001 degrees.
                lat += updateVariable;

                // A latitude with no longitude after it is dropped, since the loop stops before
                // adding a point.
                if (index >= polylineLength)
                {
                    break;
                }

                result = 0;
                shift = 0;
                do
                {
                    shifter = polyline[index++];
                    if (shifter == '\\' && polyline[index] == '\\')
                    {
                        index++;
                    }

                    shifter -= 63;
                    result |= (shifter & 0x1f) << shift;
                    shift += 5;
                }
                while (shifter >= 0x20);

                if ((result & 1) != 0)
                {
                    updateVariable = ~(result >> 1);
                }
                else
                {
                    updateVariable = (result >> 1);
                }

                lng += updateVariable;

                route.addCore(new Location(0L, lat / 100000.0, lng / 100000.0, Float.NaN, Float.NaN,
                        Float.NaN, Float.NaN, Float.NaN));
            }
            // No points gives null rather than an empty track, so onComplete sees no route.
            if (route.length() == 0)
            {
                route = null;
            }
            return route;
        }
    }

    /**
     * Records which key is open so that a later value primitive can be credited to the duration or
     * distance object it belongs to. Only the first value after each of those keys is kept,
     * because its flag clears once used.
     */
    private static class DirectionsJsonHandler extends JsonHandlerBasic
    {
        private long eta;
        private int distance;
        private GTrackPrivate track;
        private String currentName;
        private boolean inDuration;
        private boolean inDistance;
        private boolean inPoints;

        public DirectionsJsonHandler()
        {
            inDuration = false;
            inDistance = false;
            inPoints = false;
            eta = 0;
            distance = 0;
        }

        public long getEta()
        {
            return eta;
        }

        public int getDistance()
        {
            return distance;
        }

        public GTrackPrivate getTrack()
        {
            return track;
        }

        @Override
        public boolean startPair(int state, String name)
        {
            currentName = name;
            // The state numbers come from the JSON parser: overview_polyline is matched only at
            // state 3, and duration and distance only at state 5.
            if (3 == state)
            {
                // look for points under overview_polyline
                if (currentName.equals("overview_polyline"))
                {
                    // inPoints is never cleared, so each later points primitive replaces the
                    // track.
                    inPoints = true;
                }
            }
            else if (5 == state)
            {
                if (currentName.equals("duration"))
                {
                    inDuration = true;
                }
                else if (currentName.equals("distance"))
                {
                    inDistance = true;
                }
            }
            return true;
        }

        @Override
        public boolean endPair(int state)
        {
            currentName = null;
            return true;
        }

        @Override
        public boolean primitive(int state, GJsonPrimitive primitive)
        {
            if (inDuration && currentName.equals("value"))
            {
                // eta is the duration value times 1000, e.g. 600 becomes 600000.
                eta = primitive.getLong() * 1000;
                inDuration = false;
            }
            else if (inDistance && currentName.equals("value"))
            {
                distance = (int) primitive.getLong();
                inDistance = false;
            }
            else if (inPoints && currentName.equals("points"))
            {
                track = PolylineDecoder.decodePolyline(primitive.getString(true));
            }
            return true;
        }
    }
}
