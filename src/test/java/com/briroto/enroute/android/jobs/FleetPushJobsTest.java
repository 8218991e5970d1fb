/*
 * Checks device-token registration and the handling of fleet pushes sent through
 * FleetFixture.push. The token state is read from the devices object of the SDK account on the
 * StandInServer. Notifications that get shown arrive on the recorder as (1, 32) events, whose
 * extra is the pushed message. Each test builds its own fixture because the organization config
 * differs. Both tests use assertNull over (1, 32) to prove which pushes produced no shown
 * notification.
 */
package com.briroto.enroute.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.briroto.android.core.GPrimitive;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GTaskManager;
import com.briroto.testing.Harness;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E12: the device's push token, and the fleet's remote notifications as the SDK hands them on. */
@RunWith(RobolectricTestRunner.class)
public class FleetPushJobsTest {
    private FleetFixture fleet;

    @After
    public void tearDown() {
        fleet.stop();
    }

    /** The push providers the server knows for the agent's SDK account. */
    private JSONObject devices() {
        try {
            // Rethrown unchecked so that it can be called from the runUntil lambdas, which cannot
            // throw JSONException.
            return fleet.server.sdk().getUser(fleet.sdkAccount).getJSONObject("devices");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private long seedTask(String description) throws Exception {
        // Assigned straight to the agent, with a destination whose name repeats the description.
        return fleet.server.fleet().seedTask(fleet.agentId, new JSONObject().put("description", description)
            .put("destination", new JSONObject().put("lat", 47.6).put("lng", -122.3).put("name", description)));
    }

    @Test
    public void e12_deviceTokenAndRemoteNotifications() throws Exception {
        fleet = new FleetFixture(FleetFixture.org(new JSONObject()));
        GEnRouteManager manager = fleet.login();
        GTaskManager tasks = manager.getTaskManager();
        // Registered after sync; the server keys the token by its provider, here google.
        manager.registerDeviceToken("fcm-token-7", "google");
        Harness.runUntil("the token on the server", () -> "fcm-token-7".equals(devices().optString("google")));

        // The dispatcher assigns a task: the app fetches it and shows the notification.
        long assigned = seedTask("Deliver parcel 21");
        fleet.push(new JSONObject().put("name", "task_assigned").put("task_id", assigned));
        GPrimitive shown = (GPrimitive) fleet.recorder.await(1, 32).extra;
        assertEquals("task_assigned", shown.getString("name"));
        Harness.runUntil("the assigned task", () -> tasks.findTaskById(assigned) != null);

        // A plain refresh fetches quietly; a custom message is only shown.
        fleet.server.fleet().getTask(assigned).put("description", "Deliver parcels 21 and 22");
        // Cleared so that the later assertNull counts only events from after this point.
        fleet.recorder.clear();
        fleet.push(new JSONObject().put("name", "refresh"));
        Harness.runUntil("the changed task", () -> "Deliver parcels 21 and 22".equals(tasks.findTaskById(assigned).getDescription()));
        fleet.push(new JSONObject().put("name", "custom_message").put("message", "Call the office"));
        assertEquals("Call the office", ((GPrimitive) fleet.recorder.await(1, 32).extra).getString("message"));
        // Only the custom message produced a (1, 32) event, so the refresh push showed nothing.
        assertNull(fleet.recorder.find(1, 32, e -> !"Call the office".equals(((GPrimitive) e.extra).getString("message"))));

        // Logging out takes the token off the server.
        manager.logout(1);
        // logout(1) ends in a (1, 8) event; the provider key is then removed from devices.
        fleet.recorder.await(1, 8);
        Harness.runUntil("the token gone", () -> !devices().has("google"));
    }

    /**
     * A token given before the login reaches the server once the SDK runs; in session mode the
     * server's session and task messages refresh quietly; a message of another partner is ignored.
     */
    @Test
    public void e12_pushRules() throws Exception {
        fleet = new FleetFixture(FleetFixture.org(new JSONObject().put("sessions", new JSONObject().put("enabled", true))));
        GEnRouteManager manager = fleet.start(1);
        // Given while no login has happened yet; the check for it on the server comes only after
        // sync.
        manager.registerDeviceToken("fcm-token-8", "google");
        manager.loginWithCredentials(FleetFixture.USER, FleetFixture.PASSWORD);
        fleet.recorder.await(1, 16);
        Harness.runUntil("the token on the server", () -> "fcm-token-8".equals(devices().optString("google")));

        long taskId = seedTask("Pick up");
        // The session refers to the task seeded just before, and both are announced by pushes.
        long sessionId = fleet.server.fleet().seedSession(fleet.agentId, "Evening round", taskId);
        fleet.push(new JSONObject().put("name", "task_assigned").put("task_id", taskId));
        fleet.push(new JSONObject().put("name", "session_assigned").put("session_id", sessionId));
        Harness.runUntil("the session", () -> manager.getSessionManager().findSessionById(sessionId) != null);

        // Same envelope as FleetFixture.push, but with pid 7.
        JSONObject other = new JSONObject().put("t", System.currentTimeMillis()).put("pid", 7).put("n", "enroute")
            .put("v", new JSONObject().put("name", "custom_message").put("message", "Not for the fleet"));
        manager.handleRemoteNotification(new JSONObject().put("type", "n_data_value").put("id", fleet.sdkAccount)
            .put("data", other).toString());
        fleet.push(new JSONObject().put("name", "custom_message").put("message", "For the fleet"));
        assertEquals("For the fleet", ((GPrimitive) fleet.recorder.await(1, 32).extra).getString("message"));
        // The recorder is never cleared in this test, so this also covers the task_assigned and
        // session_assigned pushes and the pid 7 message: none of them gave a (1, 32) event.
        assertNull(fleet.recorder.find(1, 32, e -> !"For the fleet".equals(((GPrimitive) e.extra).getString("message"))));
    }
}
