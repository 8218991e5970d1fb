/*
 * Produces a simulated moving position. Once started, it reschedules itself every 1000 ms on the
 * given GHandler; each tick computes a point that wobbles north and south on a sine wave around a
 * base location while drifting steadily east, then hands that point to the listener. start, stop
 * and locationUpdated share _started and _tickTask so that only one tick chain runs at a time.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.Helpers;

public class SineLocationProvider implements GLocationProvider
{
    public SineLocationProvider(GHandler handler)
    {
        _handler = handler;
        _baseLocation = CoreFactory.createLocation(0, 47.620635, -122.349254, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
        _started = false;
        // The wave's phase is measured from construction, not from start, so stopping and
        // restarting resumes the path wherever the elapsed time puts it.
        _startTime = Concurrent.getTime();
    }
    
    public SineLocationProvider(GHandler handler, GLocation location)
    {
        _handler = handler;
        _baseLocation = location;
        _started = false;
        _startTime = Concurrent.getTime();
    }

    @Override
    public void applyProfile(GLocationProfile profile)
    {
        // Nothing to do here.
    }

    /**
     * Start listening for location updates.
     */
    @Override
    public void start()
    {
        // This guard keeps a second start from scheduling a second ticker chain.
        if (_started)
        {
            return;
        }
        _started = true;
        _tickTask = new LocationTicker(Helpers.wrapThis(this));
        _handler.postDelayed(_tickTask, 1000);
    }

    /**
     * Stop listening for location updates.
     */
    @Override
    public void stop()
    {
        if (!_started)
        {
            return;
        }
        _started = false;
        if (null != _tickTask)
        {
            _handler.cancel(_tickTask);
            _tickTask = null;
        }
    }

    /**
     * Provides the current started state.
     *
     * @return True if started, false otherwise
     */
    @Override
    public boolean isStarted()
    {
        return _started;
    }

    /**
     * Provides the last know location for this provider.
     *
     * @return The last know location
     */
    @Override
    public GLocation getLastKnownLocation()
    {
        return _lastLocation;
    }

    /**
     * Allows callers to register a {@link GLocationListener} for
     * location updates from an active provider.
     *
     * @param locationListener Interface for receiving location updates.
     */
    @Override
    public void setLocationListener(GLocationListener locationListener)
    {
        _listener = locationListener;
    }

    public static class LocationTicker implements Runnable
    {
        public LocationTicker(SineLocationProvider provider)
        {
            _provider = provider;
        }

        @Override
        public void run()
        {
            _provider.locationUpdated();
        }

        private SineLocationProvider _provider;
    }

    public void locationUpdated()
    {
        // A tick that fires after stop ends the chain here instead of rescheduling.
        if (!_started)
        {
            _tickTask = null;
            return;
        }
        if (null != _listener)
        {
            long now = Concurrent.getTime();
            // t grows by π every 21000 ms, so the north-south wave repeats every 42 s; e.g. 10500
            // ms after construction t = π/2, latitude is base + 0.001 and longitude is base +
            // about 0.00157.
            double t = 3.14159265 * (now - _startTime) / (3 * 7000);
            double lat = _baseLocation.getLatitude() + Math.sin(t) / 1000;
            double lon = _baseLocation.getLongitude() + t / 1000;
            // The bearing runs between 45 and 135: 45 at t = 0, 90 at t = π/2 and 135 at t = π.
            float brng = (float) (-45. * Math.cos(t)) + 90f;
            _lastLocation = new Location(now, lat, lon, 10f, brng, 0f, 3f, 3f);
            _listener.locationChanged(_lastLocation);
        }

        // Ticks keep being scheduled while started even with no listener, so a listener set later
        // receives updates from the next tick on.
        if (null == _tickTask)
        {
            _tickTask = new LocationTicker(Helpers.wrapThis(this));
        }
        _handler.postDelayed(_tickTask, 1000);
    }
    
    private GHandler _handler;
    private GLocation _baseLocation;
    private GLocation _lastLocation;
    private GLocationListener _listener;
    private boolean _started;
    private Runnable _tickTask;
    private long _startTime;
}
