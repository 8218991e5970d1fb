/*
 * Tracks circle regions against the stream of fixes passed to locationChanged, keeping the
 * enter/leave state on each CircleRegion itself. Every fix is stored as the last location and run
 * through update for each monitored region. startMonitoring runs a new region through update at
 * once with the stored fix. update flips inside and exited on the region and posts a Notification.
 * The listener is captured when the notification is built, so a listener set afterwards does not
 * receive it.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GVector;

/**
 * Proximity worked out in process from the locations passed to locationChanged, for circle
 * regions. A region is entered when a fix lies within its radius plus its accuracy and is no less
 * accurate than that, and left when even the fix's error cannot put it back inside. Listener
 * calls are posted on the handler, so a listener may start or stop monitoring from inside them.
 */
class LocalProximityProvider implements GProximityProvider
{
    public LocalProximityProvider(GHandler handler)
    {
        _handler = handler;
        _regions = new GVector<CircleRegion>();
    }

    @Override
    public void setProximityListener(GProximityListener listener)
    {
        _listener = listener;
    }

    /**
     * The region is checked at once against the last location.
     */
    @Override
    public void startMonitoring(GRegion region)
    {
        // The cast means only CircleRegion instances can be monitored, and any other GRegion
        // throws ClassCastException. Adding a region already held is ignored.
        CircleRegion circle = (CircleRegion)region;
        if (_regions.contains(circle))
        {
            return;
        }
        _regions.addElement(circle);
        if (null != _location)
        {
            update(circle, _location);
        }
    }

    @Override
    public void startMonitoring(GArray<GRegion> regions)
    {
        for (GRegion region : regions)
        {
            startMonitoring(region);
        }
    }

    @Override
    public void stopMonitoring(GRegion region)
    {
        _regions.removeElement(region);
    }

    @Override
    public GArray<GRegion> detachRegions()
    {
        // The copy is taken before clearing, so the caller keeps the regions while this provider
        // is left monitoring none.
        GVector<GRegion> regions = new GVector<GRegion>(_regions);
        _regions.removeAllElements();
        return regions;
    }

    /**
     * null, or a location without coordinates, is ignored.
     */
    @Override
    public void locationChanged(GLocation location)
    {
        if ((null == location) || !location.hasLocation())
        {
            return;
        }
        _location = location;
        for (CircleRegion region : _regions)
        {
            update(region, location);
        }
    }

    private void update(CircleRegion region, GLocation location)
    {
        float distance = location.distanceTo(region);
        // A fix without a horizontal accuracy is treated as exact (0).
        float accuracy = location.hasHAccuracy() ? location.getHAccuracy() : 0.0f;
        // Example: radius 100 m and region accuracy 20 m give an edge of 120 m. A fix 110 m away
        // with accuracy 30 m enters. Once inside, a fix at 160 m with accuracy 30 m leaves, since
        // 130 > 120, while one at 140 m with accuracy 30 m stays, since 110 <= 120.
        double edge = region.getRadius() + region.getAccuracy();

        // The closest fix so far, and its accuracy.
        if (distance < region.bestDistance)
        {
            region.bestDistance = distance;
            region.bestAccuracy = accuracy;
        }

        // The gap between the enter test and the leave test keeps the state from flipping back and
        // forth on noisy fixes near the edge.
        if (!region.inside && (distance <= edge) && (accuracy <= edge))
        {
            region.inside = true;
            region.exited = false;
            _handler.post(new Notification(_listener, region, true));
        }
        else if (region.inside && ((distance - accuracy) > edge))
        {
            region.inside = false;
            region.exited = true;
            _handler.post(new Notification(_listener, region, false));
        }
    }

    private static class Notification implements Runnable
    {
        public Notification(GProximityListener listener, GRegion region, boolean entered)
        {
            _listener = listener;
            _region = region;
            _entered = entered;
        }

        @Override
        public void run()
        {
            // When no listener was set at the time the notification was built, the event is
            // dropped, though the region's inside flag has already changed.
            if (null == _listener)
            {
                return;
            }
            if (_entered)
            {
                _listener.regionEntered(_region);
            }
            else
            {
                _listener.regionLeft(_region);
            }
        }

        private GProximityListener _listener;
        private GRegion _region;
        private boolean _entered;
    }

    private GHandler _handler;
    private GProximityListener _listener;
    private GVector<CircleRegion> _regions;
    private GLocation _location;
}
