/*
 * post() builds the body once from the point list given to the constructor and caches it, so the
 * list is read only on the first call. process() checks the echoed result for "ok" and logs the
 * server error otherwise. cancel() puts a fresh EchoResponse in both response fields.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Uploads locations to a shared ticket: POST tickets/append_location?ids={ticketId} with an array
 * of points coded as the server sends them back in "location": [t, lat*1e6, lng*1e6, speed*100,
 * bearing, altitude, haccuracy, vaccuracy], each column the difference to the same column of the
 * point before. A value the location lacks is null, and the column after it starts again from 0.
 */
class LocationUploadRequest extends ApiRequest
{
    public LocationUploadRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, GLinkedList<GLocation> points)
    {
        _ticketId = ticket.getId();
        _points = points;
        _response = new EchoResponse();
        responseHandler = _response;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tickets/append_location?ids=");
        url.append(_ticketId);
        return true;
    }

    @Override
    public String post()
    {
        if (null == _cachedPost)
        {
            // Each column keeps one running value, and all start at 0, so the first row carries
            // absolute values.
            long[] previous = new long[8];
            GPrimitive rows = new Primitive(1);
            for (GLocation location : _points)
            {
                GPrimitive row = new Primitive(1);
                put(row, previous, 0, true, location.getTime());
                put(row, previous, 1, true, Math.round(location.getLatitude() * 1e6));
                put(row, previous, 2, true, Math.round(location.getLongitude() * 1e6));
                // Speed is scaled by 100 and rounded, which keeps two decimals: 3.456 becomes 346.
                put(row, previous, 3, location.hasSpeed(), Math.round(location.getSpeed() * 100.0));
                put(row, previous, 4, location.hasBearing(), Math.round(location.getBearing()));
                put(row, previous, 5, location.hasAltitude(), Math.round(location.getAltitude()));
                put(row, previous, 6, location.hasHAccuracy(), Math.round(location.getHAccuracy()));
                put(row, previous, 7, location.hasVAccuracy(), Math.round(location.getVAccuracy()));
                rows.put(row);
            }
            // The size hint grows with the point count, at 48 per point.
            _cachedPost = JsonSerializer.toString(rows, _points.size() * 48);
        }
        return _cachedPost;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean process()
    {
        if (_response.result.equals("ok"))
        {
            return true;
        }
        Debug.log(4, "[LocationUploadRequest] ticket " + _ticketId + ": " + _response.error);
        return false;
    }

    @Override
    public void cancel()
    {
        _response = new EchoResponse();
        responseHandler = _response;
    }

    private static void put(GPrimitive row, long[] previous, int column, boolean present, long value)
    {
        if (!present)
        {
            row.put(new Primitive());
            // Resetting to 0 means the next present value in this column is sent in full, because
            // a null cell gives no base to take a difference from.
            previous[column] = 0;
            return;
        }
        // Example: latitudes 48.1 then 48.1002 are sent as 48100000 then 200. Had the second point
        // lacked speed, its speed cell would be null and a third point's speed would be sent in
        // full.
        row.put(value - previous[column]);
        previous[column] = value;
    }

    private String _ticketId;
    private GLinkedList<GLocation> _points;
    private String _cachedPost;
    private EchoResponse _response;
}
