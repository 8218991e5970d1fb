/*
 * Checks that turning on auto extension keeps operation tickets alive. A task whose operation
 * already runs on a three-hour ticket is seeded straight into the server's JSON, and a second task
 * is started under a half-hour default. After the organization's config changes and a push tells
 * the client, only the ticket that ends within the hour moves on by four hours on the server,
 * while the other stays as it was.
 */
package com.briroto.enroute.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.GTicket;
import com.briroto.enroute.android.api.GTask;
import com.briroto.enroute.android.api.GTaskManager;
import com.briroto.testing.Harness;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E11: the tickets of running operations are kept alive. */
@RunWith(RobolectricTestRunner.class)
public class FleetTicketJobsTest {
    /**
     * One hour in milliseconds, the unit of the server's times.
     */
    private static final long HOUR = 3600000L;

    private FleetFixture fleet;

    @After
    public void tearDown() {
        fleet.stop();
    }

    private long seedTask(String description) throws Exception {
        return fleet.server.fleet().seedTask(fleet.agentId, new JSONObject().put("description", description)
            .put("destination", new JSONObject().put("lat", 47.6).put("lng", -122.3).put("name", description)));
    }

    /**
     * Reads a ticket's end on the server; the checked JSONException becomes an AssertionError so
     * that the method can run inside runUntil's BooleanSupplier.
     */
    private long serverEnd(String ticketId) {
        try {
            return fleet.server.sdk().getTicket(ticketId).getLong("end_time");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * With auto extension on, an operation's ticket that ends within the hour gets four hours
     * more; one with longer left is kept as it is.
     */
    @Test
    public void e11_operationTicketKeptAlive() throws Exception {
        // Auto extension starts off, so the new ticket keeps the default half hour until the
        // config changes.
        fleet = new FleetFixture(FleetFixture.org(new JSONObject().put("agent_flow", new JSONObject()
            .put("auto_extend", false).put("default_duration", HOUR / 2))));
        // A task whose operation the agent started earlier, sharing for three hours.
        long earlier = seedTask("Deliver parcel 16");
        String longTicket = fleet.server.sdk().seedTicket(fleet.sdkAccount, 3 * HOUR);
        // The operation is written straight onto the task with the three-hour ticket, so login
        // finds it already running.
        fleet.server.fleet().getTask(earlier).put("start_time", System.currentTimeMillis()).put("operation", new JSONObject()
            .put("_id", 1).put("task_id", earlier).put("start_time", System.currentTimeMillis()).put("ticket_id", longTicket));
        long now = seedTask("Deliver parcel 17");
        fleet.login();
        GTaskManager tasks = fleet.manager.getTaskManager();
        Harness.runUntil("both tasks", () -> tasks.getTasks().length() == 2);
        GTask running = tasks.findTaskById(earlier);
        GTask started = tasks.findTaskById(now);
        assertTrue(tasks.startTask(started));
        Harness.runUntil("both tickets", () -> running.getOperation().getTicket() != null
            && started.getOperation() != null && started.getOperation().getTicket() != null);
        GTicket kept = running.getOperation().getTicket();
        GTicket extended = started.getOperation().getTicket();
        long keptEnd = kept.getExpireTime();
        long shortEnd = extended.getExpireTime();
        assertEquals(longTicket, kept.getId());
        // The new ticket runs for the default half hour, to within two seconds.
        assertEquals(HOUR / 2, shortEnd - extended.getStartTime(), 2000);

        // The organization turns auto extension on.
        fleet.server.fleet().getOrganization(fleet.orgId).getJSONObject("config").getJSONObject("agent_flow")
            .put("auto_extend", true);
        // Changing the server's config alone is not enough: the push tells the client to reload
        // it.
        fleet.push(new JSONObject().put("name", "org_config_modified"));
        fleet.recorder.await(1, 128);
        // Worked through: the short ticket ends 30 minutes after it starts, which is within the
        // hour, so it gains 4 hours. The wait ends once its end passes 3 hours later, and then the
        // exact 4 hours is checked to within 5 seconds.
        Harness.runUntil("the extension on the server", () -> serverEnd(extended.getId()) > shortEnd + 3 * HOUR);
        assertEquals(shortEnd + 4 * HOUR, serverEnd(extended.getId()), 5000);
        // The three-hour ticket had more than an hour left, so neither copy of its end moved.
        assertEquals(keptEnd, kept.getExpireTime());
        assertEquals(keptEnd, serverEnd(longTicket));
    }
}
