/*
 * Turns platform region-exit events into departure callbacks for places. start creates two tables
 * and registers a listener with the location manager. One table maps a region id to its place and
 * the other maps the same id to the monitored circular region; the id is built from the place's
 * coordinates. addPlace creates a region and monitors it. removePlace finds the region by matching
 * coordinates. On an exit event, onRegionExited looks up the place by region id and passes it to
 * the departure handler. stop unmonitors every region and drops the tables and the listener.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

import java.util.Collections;
import java.util.Enumeration;

class PlatformDepartureProvider implements DepartureProvider {
    private GLocationManagerPrivate _locationManager;
    private GBriroto _briroto;
    /**
     * Both tables use the same key and are filled and emptied together, in startMonitoring and
     * stopMonitoring, so a key present in one is present in the other.
     */
    private GHashtable<String, GPlace> _places;
    private GHashtable<String, GRegion> _regions;
    private DepartureHandler _departureHandler;
    private DepartureListener _listener;
    /**
     * Read when a region is created, so regions that already exist keep the radius they were made
     * with.
     */
    private double _departureRadius = 60.0;

    public PlatformDepartureProvider() {}

    @Override
    public void start(GBriroto briroto) {
        _places = new GHashtable<>();
        _regions = new GHashtable<>();
        _briroto = briroto;
        _locationManager = (GLocationManagerPrivate)briroto.getLocationManager();
        _listener = new DepartureListener();
        _listener.register(_locationManager, Helpers.wrapThis(this));
    }

    /**
     * The tables are null after this, so start must run again before any place method is used.
     */
    @Override
    public void stop() {
        removeAllPlaces();
        _places = null;
        _regions = null;
        _listener.stop();
        _listener = null;
        _briroto = null;
    }

    /**
     * A null config, or a config without the key, leaves the radius unchanged.
     */
    @Override
    public void configure(GPrimitive config) {
        if (config == null) {
            return;
        }

        String departureRadiusKey = Helpers.staticString("departure_radius");
        if (config.hasKey(departureRadiusKey)) {
            _departureRadius = config.getDouble(departureRadiusKey);
        }
    }

    @Override
    public void setDepartureHandler(DepartureHandler handler) {
        _departureHandler = handler;
    }

    @Override
    public void addPlace(GPlace place) {
        if (place == null) {
            return;
        }
        startMonitoring(place);
    }

    /**
     * Matches by exact equality of latitude and longitude, not by object identity. If no stored
     * place matches, region stays null and stopMonitoring returns without doing anything.
     */
    @Override
    public void removePlace(GPlace place) {
        Enumeration<String> placesEnum = _places.keys();
        GRegion region = null;
        while (placesEnum.hasMoreElements()) {
            String key = placesEnum.nextElement();
            GPlace p = _places.get(key);
            if (p.getLatitude() == place.getLatitude() && p.getLongitude() == place.getLongitude()) {
                region = _regions.get(key);
                break;
            }
        }
        stopMonitoring(region);
    }

    /**
     * Loops over a list copy of the keys, because stopMonitoring removes entries from _regions
     * during the loop.
     */
    @Override
    public void removeAllPlaces() {
        for (String key : Collections.list(_regions.keys())) {
            stopMonitoring(_regions.get(key));
        }
    }

    /**
     * The id is "region:" followed by the latitude and then the longitude, with no separator. For
     * example, 52.5 and 13.4 give "region:52.513.4". Adding another place with the same
     * coordinates replaces the stored place and region under that id, and monitors the new region.
     */
    private void startMonitoring(GPlace place) {
        StringBuilder sb = new StringBuilder(32);
        String id = sb.append("region:")
                .append(place.getLatitude())
                .append(place.getLongitude()).toString();
        GRegion region = new CircleRegion(place.getLatitude(),
                place.getLongitude(),
                _departureRadius,
                3,
                id);
        _places.put(id, place);
        _regions.put(id, region);

        _locationManager.startMonitoring(region);
    }

    /**
     * Removes the entry from both tables under the region's id, which keeps the tables in step.
     */
    private void stopMonitoring(GRegion region) {
        if (region == null) {
            return;
        }

        _locationManager.stopMonitoring(region);
        _regions.remove(region.getId());
        _places.remove(region.getId());
    }

    public void notifyDeparture(GPlace place) {
        if (_departureHandler != null) {
            _departureHandler.onDeparture(place);
        }
    }

    /**
     * An exit for a region that has no stored place is ignored.
     */
    public void onRegionExited(GRegion xoaRegion) {
        if (xoaRegion == null) {
            return;
        }

        GPlace place = _places.get(xoaRegion.getId());
        if (place == null) {
            return;
        }

        notifyDeparture(place);
    }

    private static class DepartureListener implements GEventListener {
        private GLocationManager _locationManager;
        private PlatformDepartureProvider _departureProvider;

        public void register(GLocationManager locationManager, PlatformDepartureProvider departureProvider) {
            _locationManager = locationManager;
            _departureProvider = departureProvider;
            _locationManager.addListener(wrappedListener());
        }

        public void stop() {
            _locationManager.removeListener(wrappedListener());
        }

        @Override
        public void eventsOccurred(GBriroto gBriroto, int eventSource, int eventId, Object eventData) {
            // Region status events that report the region was exited
            if (8 == eventSource && (eventId & 0x20) != 0) {
                // The cast relies on these events carrying a GRegion as their data.
                GRegion region = (GRegion)eventData;
                _departureProvider.onRegionExited(region);
            }
        }

        protected GEventListener wrappedListener() {
            return Helpers.wrapThis(this);
        }
    }
}
