/*
 * Exercises GPickupManager against pickups seeded on the fleet side, with the pickup section
 * enabled. setUp seeds one unassigned pickup and one held by a second agent, logs in, and waits
 * until both are loaded, so each test starts from a known list. The manager's calls report their
 * outcome as (8, n) events on the shared recorder. The tests then read the server's records to
 * confirm that each change reached the fleet.
 */
package com.briroto.enroute.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GPickup;
import com.briroto.enroute.android.api.GPickupManager;
import com.briroto.testing.Harness;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E5: pickups of the organization: list, get, claim and unclaim, phase, complete. */
@RunWith(RobolectricTestRunner.class)
public class FleetPickupJobsTest {
    private FleetFixture fleet;
    private GPickupManager pickups;
    private String groceries;
    private String othersPickup;

    @Before
    public void setUp() throws Exception {
        fleet = new FleetFixture(FleetFixture.org(new JSONObject().put("pickup", new JSONObject().put("enabled", true))));
        // Has no agent_id, so it is the one pickup counted by getUnassignedPickups.
        groceries = fleet.server.fleet().seedPickup(fleet.orgId, pickup("Groceries", "Jo"));
        long sam = fleet.server.fleet().seedAgent(fleet.orgId, "Sam", "sam@example.com", "pw");
        othersPickup = fleet.server.fleet().seedPickup(fleet.orgId, pickup("Flowers", "Kim").put("agent_id", sam));
        GEnRouteManager manager = fleet.login();
        pickups = manager.getPickupManager();
        pickups.addListener(fleet.recorder);
        // Both pickups must be visible, including the one held by the other agent.
        Harness.runUntil("the pickups", () -> pickups.getPickups().length() == 2);
    }

    @After
    public void tearDown() {
        fleet.stop();
    }

    private static JSONObject pickup(String description, String customer) throws Exception {
        return new JSONObject().put("description", description).put("phase", "new")
            .put("request", new JSONObject().put("name", customer));
    }

    @Test
    public void e5_pickupsListGetClaimUnclaimPhaseComplete() throws Exception {
        assertEquals(1, pickups.getUnassignedPickups().length());
        GPickup mine = pickups.findPickupById(groceries);
        assertEquals("Jo", mine.getCustomerName());
        assertEquals(0, pickups.getMyPickups().length());

        // A pickup created meanwhile arrives by push, and the app gets it by id.
        String cake = fleet.server.fleet().seedPickup(fleet.orgId, pickup("Cake", "Lee"));
        // The pickup exists on the server before the push, so the manager can fetch it by the id
        // in the message.
        fleet.push(new JSONObject().put("name", "pickup_created_unassigned").put("pickup_id", cake));
        Harness.runUntil("the new pickup", () -> pickups.findPickupById(cake) != null);
        assertEquals("Cake", pickups.findPickupById(cake).getDescription());

        assertTrue(pickups.claimPickup(mine));
        // The (8, 64) event's extra carries the claimed pickup.
        assertEquals(groceries, ((GPickup) fleet.recorder.await(8, 64).extra).getId());
        // The same GPickup object is updated in place, and its agent id matches the server's
        // record.
        assertEquals(fleet.agentId, mine.getAgentId());
        assertEquals(fleet.agentId, fleet.server.fleet().getPickup(groceries).getLong("agent_id"));
        assertEquals(mine, pickups.getMyPickups().at(0));

        // Cleared so that the next await sees the unclaim's event rather than the claim's earlier
        // one.
        fleet.recorder.clear();
        assertTrue(pickups.unclaimPickup(mine));
        fleet.recorder.await(8, 64);
        // An unclaimed pickup reads -1 as its agent id.
        assertEquals(-1, mine.getAgentId());
        assertEquals(0, pickups.getMyPickups().length());

        pickups.claimPickup(mine);
        // There is no event wait here; the test polls the object until the claim lands, and only
        // then changes the phase.
        Harness.runUntil("the claim", () -> mine.getAgentId() == fleet.agentId);
        assertTrue(pickups.setPickupPhase(mine, "live"));
        // A phase change gives two events, (8, 16) and (8, 2), and both are awaited before the
        // server is read.
        fleet.recorder.await(8, 16);
        fleet.recorder.await(8, 2);
        assertEquals("live", fleet.server.fleet().getPickup(groceries).getString("phase"));

        assertTrue(pickups.completePickup(mine));
        // Completion reports (8, 4); the server record then gains a completed_time field.
        fleet.recorder.await(8, 4);
        assertTrue(fleet.server.fleet().getPickup(groceries).has("completed_time"));
    }

    @Test
    public void e5_refusedPickupCalls() throws Exception {
        // Another agent's pickup can't be claimed.
        GPickup others = pickups.findPickupById(othersPickup);
        // The call itself still returns true; the refusal shows only as the (8, 128) event, whose
        // extra2 is already_assigned.
        assertTrue(pickups.claimPickup(others));
        assertEquals("already_assigned", fleet.recorder.await(8, 128).extra2);

        // A pickup that the organization no longer has: the phase and the completion fail.
        GPickup gone = pickups.findPickupById(groceries);
        fleet.server.fleet().getPickup(groceries).put("org_id", -1);
        pickups.setPickupPhase(gone, "live");
        // A failed phase change reports (8, 32), with the reason in extra2.
        assertEquals("not_found", fleet.recorder.await(8, 32).extra2);
        pickups.completePickup(gone);
        assertEquals("not_found", fleet.recorder.await(8, 8).extra2);
        // After the failed completion, the local phase reads not_completed.
        assertEquals("not_completed", gone.getPhase());
    }
}
