/*
 * Requests a route from a host's /v2/maps/route endpoint and stores the travel time and decoded
 * track on a GDirectionsPrivate request. The constructor reads an optional provider name from the
 * config's data object. onPreProcess builds the URL and passes the authorization string to
 * setAuthorization. onProcessResponse converts the JSON body to a primitive, and parseResponse
 * fills track, travelTime and _success. onComplete calls request.set when _success is true and
 * request.failed otherwise.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class RouteJob extends HttpJob
{
    private boolean _success;
    private GDirectionsPrivate request;
    private String provider;
    private String authorization;
    private String host;
    private GTrack track;
    private long travelTime;

    public RouteJob(String host, GPrimitive config, String authorization, GDirectionsPrivate request)
    {
        this.host = host;
        this.authorization = authorization;
        this.request = request;

        // Init other stuff
        travelTime = 0;
        _success = false;

        // Check for config
        GPrimitive data = config.get(Helpers.staticString("data"));
        if (data != null)
        {
            // Grab details
            provider = data.getString(Helpers.staticString("provider"));
        }
    }

    @Override
    public void onPreProcess()
    {
        // build URL
        StringBuilder sb = new StringBuilder(256);
        sb.append("https://");
        sb.append(host);
        sb.append("/v2/maps/route");

        // add parameters
        GLatLng start = request.getOrigin();
        sb.append("?start=");
        sb.append(start.getLatitude());
        sb.append(',');
        sb.append(start.getLongitude());
        GLatLng end = request.getDestination();
        sb.append("&end=");
        sb.append(end.getLatitude());
        sb.append(',');
        sb.append(end.getLongitude());
        // provider is sent only when the config supplied a non-empty one.
        if ( !Helpers.isEmpty(provider) )
        {
            sb.append("&provider=");
            sb.append(provider);
        }

        // add parameters - travel mode
        sb.append("&travel_mode=");
        int travelMode = request.getTravelMode();
        switch (travelMode)
        {
        case 5:
            sb.append("transit");
            break;
        case 3:
            sb.append("walk");
            break;
        case 1:
            sb.append("drive");
            break;
        case 2:
            sb.append("cycle");
            break;
        default:
            sb.append("drive");
            break;
        }

        // and set URL on connection
        String url = sb.toString();
        _httpConnection.setUrl(url);
        setAuthorization(_httpConnection, authorization);
    }

    @Override
    public void onProcessResponse()
    {
        // Verify status code
        if ( !isSucceeded() )
        {
            // Each early return here leaves _success false, so onComplete reports failure.
            return;
        }

        // Read response into string
        String s = _httpConnection.getResponseDataString();
        if ( Helpers.isEmpty(s) )
        {
            return;
        }

        // Convert to primitive
        GPrimitive data = JsonSerializer.toPrimitive(s);
        parseResponse(data);
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        // Generate result
        if ( _success )
        {
            // store track and details
            request.set(request.getRequestTime(), travelTime, track);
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

    private void parseResponse(GPrimitive response)
    {
        // sanity check
        if (null == response)
        {
            return;
        }

        // check code
        String result = response.getString(Helpers.staticString("result"));
        // Any result other than ok, including a missing one, leaves _success false.
        if (Helpers.isEmpty(result) || !result.equals("ok"))
        {
            return;
        }

        // get route result
        GPrimitive routeResult = response.get(Helpers.staticString("response"));
        if (null == routeResult)
        {
            return;
        }

        // get summary info
        GPrimitive summary = routeResult.get(Helpers.staticString("summary"));
        if (null == summary)
        {
            return;
        }
        // Success needs only result ok plus a summary object; a response without a line still
        // succeeds and passes a null track to request.set.
        _success = true;
        int distance = (int)summary.getLong(Helpers.staticString("distance"));
        // traffic_time is preferred when present; travelTime goes to request.set unscaled, unlike
        // the duration in DirectionsJob, which is multiplied by 1000.
        travelTime = summary.hasKey(Helpers.staticString("traffic_time"))
                ? summary.getLong(Helpers.staticString("traffic_time"))
                : summary.getLong(Helpers.staticString("travel_time"));

        // get line info
        GPrimitive line = routeResult.get(Helpers.staticString("line"));
        if (null != line)
        {
            // points uses TrackStringCodec's format: space-separated lat,lng pairs of micro-degree
            // deltas, each relative to the previous point, e.g. "100,200 -50,0" gives (0.0001,
            // 0.0002) then (0.00005, 0.0002).
            track = TrackStringCodec.decode(line.getString(Helpers.staticString("points")));
            GTrackPrivate tt = (GTrackPrivate) track;
            // The track is tagged with source 4 and given the summary distance, which decoding
            // does not compute.
            tt.setSource(4);
            tt.setDistance(distance);
        }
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
}
