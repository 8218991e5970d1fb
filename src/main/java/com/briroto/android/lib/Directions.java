package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Holds one directions request. State goes from 0 to 1 on fetchingStarted, then to 2 on set or to
 * 3 on failed.
 */
class Directions implements GDirectionsPrivate
{
    public Directions(long requestTime, GLatLng origin, GLatLng destination, int travelMode)
    {
        _state = 0;
        _requestTime = requestTime;
        _origin = origin;
        _destination = destination;
        _travelMode = travelMode;
        _etaTs = 0;
        _eta = 0;
        // Events are dispatched through this sink, with this Directions object as the source.
        _sink = new CommonSink(Helpers.staticString("Directions"));
    }

    //  State of the directions.
    @Override
    public int getState()
    {
        return _state;
    }

    //  The time the request was made.  (queried only)
    @Override
    public long getRequestTime()
    {
        return _requestTime;
    }

    //  The origin coordinate.  (queried only)
    @Override
    public GLatLng getOrigin()
    {
        return _origin;
    }

    //  The destination coordinate.  (queried only)
    @Override
    public GLatLng getDestination()
    {
        return _destination;
    }

    //  The travel mode.  (queried only)
    @Override
    public int getTravelMode()
    {
        return _travelMode;
    }

    //  Timestamp of the ETA.  (queried only)
    @Override
    public long getEtaTs()
    {
        return _etaTs;
    }

    //  Approximate system ETA.  (queried only)
    @Override
    public long getEta()
    {
        return _eta;
    }

    //  The track approximated by the origin, destination, travelMode and eta.  (queried only)
    @Override
    public GTrack getTrack()
    {
        return _track;
    }

    //
    //  GDirectionsPrivate Implementation
    //

    //  Called when the directions inquiry starts.
    @Override
    public void fetchingStarted(GBriroto briroto)
    {
        _state = 1;
        // Without this call, set() and failed() still change state but send no event.
        _briroto = briroto;
    }

    //  Called when directions are set.
    @Override
    public void set(long etaTs, long eta, GTrack track)
    {
        _etaTs = etaTs;
        _eta = eta;
        _track = track;
        // State and track are set before notifying, so listeners read the final values.
        _state = 2;

        notifyReady();
    }

    //  Called when the directions inquiry fails.
    @Override
    public void failed()
    {
        _state = 3;
        notifyFailed();
    }

    private void notifyReady()
    {
        // Only the first ready or failed event after fetchingStarted is sent, since _briroto is
        // cleared below.
        if(null == _briroto)
        {
            return;
        }

        //  Directions event: ready.
        eventsOccurred(_briroto, 19, 1, Helpers.wrapThis(this));

        //  Release the briroto.
        _briroto = null;
    }

    private void notifyFailed()
    {
        if(null == _briroto)
        {
            return;
        }

        //  Directions event: failed.
        eventsOccurred(_briroto, 19, 2, Helpers.wrapThis(this));

        //  Release the briroto.
        _briroto = null;
    }

    //
    //  GEventSink Implementation
    //
    private CommonSink _sink;

    //  Implementation for a 'addListener' method.
    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    //  Implementation for a 'removeListener' method.
    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    //  Implementation for a 'getListeners' method.
    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    //  Dispatch an event.
    @Override
    public void eventsOccurred(GBriroto origin, int type, int events, Object data)
    {
        _sink.eventsOccurred(Helpers.wrapThis(this), origin, type, events, data);
    }

    //  Implementation for a 'hasContext' method.
    @Override
    public boolean hasContext(long context)
    {
        return _sink.hasContext(context);
    }

    //  Implementation for a 'associateContext' method.
    @Override
    public void associateContext(long context, Object userContext)
    {
        _sink.associateContext(context, userContext);
    }

    //  Implementation for a 'getContext' method.
    @Override
    public Object getContext(long context)
    {
        return _sink.getContext(context);
    }

    //  Implementation for a 'clearContext' method.
    @Override
    public void clearContext(long context)
    {
        _sink.clearContext(context);
    }

    //  Implementation for a 'getContextKeys' method.
    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    //  Implementation for a 'deriveContext' method.
    @Override
    public void deriveContext(GEventSink parent)
    {
        _sink.deriveContext(parent);
    }

    private GBriroto _briroto;
    private int _state;
    private long _requestTime;
    private GLatLng _origin;
    private GLatLng _destination;
    private int _travelMode;
    private long _etaTs;
    private long _eta;
    private GTrack _track;
}
