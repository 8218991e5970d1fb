/*
 * Checks the diagnostics collector from end to end against a StandInServer. Events logged through
 * the manager's collector are read back from the list of diagnostics uploaded on the fleet side.
 * Each test builds a fresh FleetFixture with an empty config and stops it afterwards. item() scans
 * the uploaded list for a code, and Harness.runUntil polls until the uploads appear, because
 * nothing reaches the server at the moment logEvent is called.
 */
package com.briroto.enroute.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.enroute.android.api.GDiagnosticsCollector;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.testing.Harness;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E10: diagnostics collected on the device and uploaded to the fleet's server. */
@RunWith(RobolectricTestRunner.class)
public class FleetDiagnosticsJobsTest {
    private FleetFixture fleet;

    @Before
    public void setUp() throws Exception {
        fleet = new FleetFixture(FleetFixture.org(new JSONObject()));
    }

    @After
    public void tearDown() {
        fleet.stop();
    }

    private static GPrimitive screen(String name) {
        // Holds a single "screen" key, which the tests read back under the "data" object of the
        // uploaded item.
        GPrimitive data = CoreFactory.createPrimitive(2);
        data.put("screen", name);
        return data;
    }

    @Test
    public void e10_collectAndUpload() throws Exception {
        // An event logged before the login waits for it; the versions go out once synced.
        GEnRouteManager manager = fleet.start(1);
        // Set before login, so the app_info item has to carry it once the session syncs; it is
        // read back under data.versions.
        manager.setVersion("driver-app", "3.1");
        manager.getDiagnosticsCollector().logEvent("metric", "screen_shown", "driver-app", "ui", screen("login"), false);
        manager.loginWithCredentials(FleetFixture.USER, FleetFixture.PASSWORD);
        // This is the same (1, 16) event that FleetFixture.login() waits on; the event logged
        // earlier is checked only after it.
        fleet.recorder.await(1, 16);
        Harness.runUntil("both items", () -> item("app_info") != null && item("screen_shown") != null);
        JSONObject event = item("screen_shown");
        assertEquals("login", event.getJSONObject("data").getString("screen"));
        assertEquals("driver-app", event.getString("app"));
        JSONObject versions = item("app_info").getJSONObject("data").getJSONObject("versions");
        assertEquals("3.1", versions.getString("driver-app"));
        // The SDK's own version sits beside the app's version, under the key enroute-sdk.
        assertEquals(manager.getSdkVersion(), versions.getString("enroute-sdk"));
        // Both items must carry the same process value.
        assertEquals(event.getString("process"), item("app_info").getString("process"));
    }

    /** The first uploaded item with this code, or null. */
    private JSONObject item(String code) {
        // Returns the first match, so when a code repeats, later items with that code are never
        // returned here.
        for (JSONObject item : fleet.server.fleet().getDiagnostics()) {
            if (code.equals(item.optString("code"))) {
                return item;
            }
        }
        return null;
    }

    /** Items wait five seconds for more; past 200 the rest is dropped, marked once. */
    @Test
    public void e10_batchedAndCapped() {
        fleet.login();
        Harness.runUntil("the versions", () -> item("app_info") != null);
        // Counts what is already uploaded, such as app_info and anything else from login, so the
        // indexes below are relative to that count.
        int before = fleet.server.fleet().getDiagnostics().size();
        GDiagnosticsCollector collector = fleet.manager.getDiagnosticsCollector();
        // Logs 205 events: s0 to s199 are the 200 under the cap, and s200 to s204 are dropped.
        for (int i = 0; i < 205; i++) {
            collector.logEvent("metric", "screen_shown", "driver-app", "ui", screen("s" + i), false);
        }
        // Waits with >= and then asserts ==, so any upload after the marker still fails the test.
        Harness.runUntil("the batch", () -> fleet.server.fleet().getDiagnostics().size() >= before + 201);
        List<JSONObject> items = fleet.server.fleet().getDiagnostics();
        assertEquals(before + 201, items.size());
        // Index before + 199 is the 200th event, s199, which shows the items keep the order in
        // which they were logged.
        assertEquals("s199", items.get(before + 199).optJSONObject("data").optString("screen"));
        // One marker item follows the last kept event, so five dropped events give one marker, not
        // five.
        assertEquals("diagnostics_collector_log_truncated", items.get(before + 200).optString("code"));
    }

    /** An item still waiting when the manager stops stays stored, and goes out after the next start. */
    @Test
    public void e10_itemWaitingAtStop() {
        fleet.login();
        fleet.manager.getDiagnosticsCollector().logEvent("metric", "screen_shown", "driver-app", "ui", screen("map"), false);
        fleet.manager.stop();
        // Advances the main looper's clock by 6000 ms while the manager is stopped, which is past
        // the five seconds an item waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        // Mode 0 with no login call: the new manager goes on from what the old one stored, as in
        // FleetSessionJobsTest.
        fleet.start(0);
        Harness.runUntil("the stored item", () -> item("screen_shown") != null);
        assertEquals("map", item("screen_shown").optJSONObject("data").optString("screen"));
    }
}
