/*
 * Drives GEtaPlanner.query and reads the ETA vectors it reports as (7, 1) events on the shared
 * recorder. Each vector holds one Long ETA in milliseconds per stop, and -1 marks a stop that has
 * no value. The etas helper polls until a report with no -1 arrives. Expected values come from
 * straight-line distance at 50 km/h, and are compared within tolerances given in milliseconds.
 */
package com.briroto.enroute.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GEtaPlanner;
import com.briroto.testing.Harness;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E8: ETAs over several stops, each leg through the SDK's directions (the routing path). */
@RunWith(RobolectricTestRunner.class)
public class FleetEtaJobsTest {
    /** The stand-in routes in straight lines at 50 km/h: 1313 m take 94.5 s. */
    private static final GLatLng NEEDLE = CoreFactory.createLocation(47.6205, -122.3493);
    private static final GLatLng MARKET = CoreFactory.createLocation(47.6097, -122.3422);
    private static final GLatLng NORTH = CoreFactory.createLocation(47.6505, -122.3493);
    /**
     * 50 km/h is 50 / 3.6 ≈ 13.889 m/s, so 1313 m take 94.536 s, and LEG is 94536 ms.
     */
    private static final long LEG = Math.round(1313 / (50 / 3.6) * 1000);
    /**
     * Five minutes in milliseconds, passed to query as the time spent at each stop.
     */
    private static final long STOPOVER = 300000;

    private FleetFixture fleet;
    private GEtaPlanner planner;

    @Before
    public void setUp() throws Exception {
        fleet = new FleetFixture(FleetFixture.org(new JSONObject()));
        // login() waits for sync, so the planner is used only after the session is up; the
        // recorder added next also hears the planner's reports.
        planner = fleet.login().getEtaPlanner();
        planner.addListener(fleet.recorder);
    }

    @After
    public void tearDown() {
        fleet.stop();
    }

    private static GVector<Object> stops(GLatLng... stops) {
        GVector<Object> list = new GVector<Object>();
        for (GLatLng stop : stops) {
            list.addElement(stop);
        }
        return list;
    }

    /** The ETAs of the latest report once no stop waits for its leg any more. */
    private GVector<?> etas(int count) {
        // The same predicate runs twice, once to wait and once to fetch the matching report.
        Harness.runUntil("all legs", () -> fleet.recorder.find(7, 1, e -> !((GVector<?>) e.extra).contains(-1L)) != null);
        GVector<?> etas = (GVector<?>) fleet.recorder.find(7, 1, e -> !((GVector<?>) e.extra).contains(-1L)).extra;
        assertEquals(count, etas.size());
        return etas;
    }

    @Test
    public void e8_etasOverSeveralStops() {
        // From the Space Needle to the market and back, with five minutes at each stop.
        planner.query(NEEDLE, stops(MARKET, NEEDLE), STOPOVER);
        GVector<?> etas = etas(2);
        // Expects 300000 + 94536 = 394536 ms within 5000 ms; the longs widen to assertEquals'
        // double overload, which takes a delta.
        assertEquals(STOPOVER + LEG, (long) (Long) etas.at(0), 5000);
        // The second stop adds another leg and another stopover, 789072 ms, so the tolerance is
        // doubled as well.
        assertEquals(2 * (STOPOVER + LEG), (long) (Long) etas.at(1), 10000);
    }

    /**
     * A stop without a place keeps -1, as does the stop whose leg starts there; a new query
     * replaces the one before, whose legs no longer report.
     */
    @Test
    public void e8_missingStopsAndReplacedQueries() {
        planner.query(NEEDLE, stops(MARKET, null, NEEDLE), STOPOVER);
        // Takes the first (7, 1) report, which already has the ETA of the first stop while the
        // later stops hold -1.
        GVector<?> first = (GVector<?>) fleet.recorder.await(7, 1).extra;
        assertEquals(STOPOVER + LEG, (long) (Long) first.at(0), 5000);
        // Compares a boxed -1L with the element, so the check passes only if the element is a Long
        // equal to -1.
        assertEquals(-1L, first.at(1));
        assertEquals(-1L, first.at(2));

        // Planned again from further north before the first plan's legs came back.
        fleet.recorder.clear();
        planner.query(NEEDLE, stops(MARKET, NORTH), 0);
        planner.query(NORTH, stops(MARKET), 0);
        float[] metres = new float[1];
        Location.distanceBetween(NORTH.getLatitude(), NORTH.getLongitude(), MARKET.getLatitude(), MARKET.getLongitude(), metres);
        // The expected leg is the geodesic distance from NORTH to MARKET at the same 50 km/h; the
        // stopover of 0 means the ETA is just this leg.
        long leg = Math.round(metres[0] / (50 / 3.6) * 1000);
        assertEquals(leg, (long) (Long) etas(1).at(0), 5000);
        // The SDK's jobs run in turn, so the first plan's legs came back before this one, unheard.
        assertNull(fleet.recorder.find(7, 1, e -> Math.abs((Long) ((GVector<?>) e.extra).at(0) - leg) > 5000
            && !((GVector<?>) e.extra).contains(-1L)));
    }
}
