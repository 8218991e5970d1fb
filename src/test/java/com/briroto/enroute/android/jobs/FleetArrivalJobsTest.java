/*
 * Checks that the SDK's geofences report leaving the base, arriving at and leaving a task
 * destination, and coming back, as server events. setUp leaves only the network provider, seeds an
 * organization with sessions enabled and a base, a task 300 m north and a session holding it.
 * loginAndLeaveBase must run first; it starts location, moves off the base and waits for "base
 * left". startFirstTask then starts the task and refreshes the sessions. moveTo feeds fixes no
 * faster than 200 m/s, and awaitServerEvent polls the server's event log.
 */
package com.briroto.enroute.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;
import com.briroto.testing.Harness;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * E9: leaving the base, arriving at and leaving a task's destination, coming back to the base, as
 * the SDK's geofences see the locations that Robolectric's location manager gives.
 */
@RunWith(RobolectricTestRunner.class)
public class FleetArrivalJobsTest {
    private static final double BASE_LAT = 47.6205;
    private static final double BASE_LNG = -122.3493;
    /** 130 m (beyond the geofences' 100 m), and 300 m, in degrees of latitude. */
    private static final double AWAY = 130 / 111195.0;
    /**
     * The destination is about 0.0027 degrees north; with 100 m geofences the base and destination
     * circles have 100 m between their edges.
     */
    private static final double DESTINATION_LAT = BASE_LAT + 300 / 111195.0;

    private FleetFixture fleet;
    private GEnRouteManager manager;
    private long taskId;
    private long sessionId;
    private Location last;

    @Before
    public void setUp() throws Exception {
        // A device without GPS, whose platform gives no proximity alerts: the SDK works out its
        // geofences itself from the fixes of the network provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).removeProvider(LocationManager.GPS_PROVIDER);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The config enables sessions and names the base; the task's destination sits on the
        // base's longitude, so every move is along one meridian.
        fleet = new FleetFixture(FleetFixture.org(new JSONObject().put("sessions", new JSONObject().put("enabled", true)))
            .put("base_location", new JSONObject().put("lat", BASE_LAT).put("lng", BASE_LNG).put("name", "Depot")));
        taskId = fleet.server.fleet().seedTask(fleet.agentId, new JSONObject().put("description", "Drop off")
            .put("destination", new JSONObject().put("lat", DESTINATION_LAT).put("lng", BASE_LNG).put("name", "Shop")));
        sessionId = fleet.server.fleet().seedSession(fleet.agentId, "Round", taskId);
    }

    @After
    public void tearDown() {
        fleet.stop();
    }

    @Test
    public void e9_arrivalAndDepartureAtDestinationsAndBase() {
        GSession session = loginAndLeaveBase();

        // The agent starts the session's task: its operation shares the location in a ticket, and
        // the session, started now, is watched at its destinations and for the return to the base.
        startFirstTask(session);
        // The route is base, 130 m south, the destination, 130 m beyond it (430 m from the base,
        // outside both circles), then the base.
        moveTo(DESTINATION_LAT);
        awaitServerEvent("arrived " + taskId);
        fleet.recorder.clear();
        moveTo(DESTINATION_LAT + AWAY);
        awaitServerEvent("left " + taskId);
        // After the clear, the test waits for the session manager's event that follows the
        // departure.
        fleet.recorder.await(4, 1);
        moveTo(BASE_LAT);
        awaitServerEvent("base arrived " + sessionId);
    }

    /**
     * Only the first session still to start watches for leaving the base; the return to the base
     * is reported once the session has lasted the organization's minimum.
     */
    @Test
    public void e9_baseRules() throws Exception {
        // The organization's minimum session length becomes 8000 ms; a second session is seeded
        // that must not report leaving the base.
        fleet.server.fleet().getOrganization(fleet.orgId).getJSONObject("config").getJSONObject("sessions")
            .put("minimum_duration", 8000);
        long later = fleet.server.fleet().seedSession(fleet.agentId, "Afternoon round",
            fleet.server.fleet().seedTask(fleet.agentId, new JSONObject().put("description", "Pick up")));
        GSession session = loginAndLeaveBase();
        assertFalse(fleet.server.fleet().getEvents().contains("base left " + later));

        long started = startFirstTask(session);
        moveTo(BASE_LAT);
        awaitServerEvent("base arrived " + sessionId);
        // started is the operation's start time, so the return to the base is reported only 8000
        // ms or more after it, though the 130 m move back takes only 650 ms.
        assertTrue(System.currentTimeMillis() - started >= 8000);
    }

    /** Logs in, and leaves the base with the session still to start. */
    private GSession loginAndLeaveBase() {
        manager = fleet.login();
        manager.getSessionManager().addListener(fleet.recorder);
        Harness.runUntil("the session", () -> manager.getSessionManager().findSessionById(sessionId) != null);
        GSession session = manager.getSessionManager().findSessionById(sessionId);
        // The session is in state 1 before any task starts.
        assertEquals(1, session.getState());

        // The app is in the foreground and asks for locations, so that the geofences see them
        // before a task shares the agent's location.
        manager.setActive(true);
        manager.getBriroto().getLocationManager().startLocation();
        // The first fix is at the base, so the move south afterwards is a crossing out of the base
        // geofence.
        moveTo(BASE_LAT);
        fleet.recorder.clear();
        moveTo(BASE_LAT - AWAY);
        awaitServerEvent("base left " + sessionId);
        fleet.recorder.await(4, 1);
        return session;
    }

    /**
     * Starts the session's first task, waits for its operation's ticket, and refreshes the
     * sessions; returns when the session started.
     */
    private long startFirstTask(GSession session) {
        GTask task = session.getTasks().at(0);
        manager.getTaskManager().startTask(task);
        // Polls until the task's operation has a ticket, then refreshes the sessions and returns
        // the operation's start time once the session event arrives.
        Harness.runUntil("the operation's ticket", () -> task.getOperation() != null && task.getOperation().getTicket() != null);
        fleet.recorder.clear();
        manager.getSessionManager().refresh();
        assertEquals(session, fleet.recorder.await(4, 2).extra);
        return task.getOperation().getStartTime();
    }

    private void awaitServerEvent(String event) {
        Harness.runUntil(event, () -> fleet.server.fleet().getEvents().contains(event));
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A network fix there, after the time it takes at 200 m/s (the SDK drops faster fixes). */
    private void moveTo(double lat) {
        // The distance stays 0 when there is no previous fix, so the first wait is the 500 ms
        // floor. Later waits take the distance at 200 m/s: 130 m gives 650 ms, 300 m gives 1500
        // ms, and 430 m back to the base gives 2150 ms.
        float[] metres = new float[1];
        if (last != null) {
            Location.distanceBetween(last.getLatitude(), last.getLongitude(), lat, BASE_LNG, metres);
        }
        long due = System.currentTimeMillis() + Math.max(500, (long) (metres[0] / 200 * 1000));
        Harness.runUntil("time to pass", () -> System.currentTimeMillis() >= due);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(BASE_LNG);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        // The fix is kept so the next call can measure its distance from it.
        last = location;
    }
}
