/*
 * Drives the organization's agent manager through listing, creating, updating, deleting and
 * feedback against the fixture's fleet server. setUp logs in, attaches the shared recorder and
 * refreshes until the one seeded agent is listed. Each test then checks results in two places: on
 * the SDK's agent objects, by polling, and in the server's stored agents and events. Failures
 * reach the listener as string extras. The last test stops the manager while a refresh is pending.
 */
package com.briroto.enroute.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.AndroidDrawable;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GAgentManager;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.testing.Harness;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E6: the organization's agents: list, create, update, delete, and the agent's feedback. */
@RunWith(RobolectricTestRunner.class)
public class FleetAgentJobsTest {
    private FleetFixture fleet;
    private GEnRouteManager manager;
    private GAgentManager agents;

    @Before
    public void setUp() throws Exception {
        fleet = new FleetFixture(FleetFixture.org(new JSONObject()));
        manager = fleet.login();
        agents = manager.getAgentManager();
        agents.addListener(fleet.recorder);
        agents.refresh();
        // The fixture's own agent is the only one listed before any test changes the list.
        Harness.runUntil("the agents", () -> agents.getAgents().length() == 1);
    }

    @After
    public void tearDown() {
        fleet.stop();
    }

    /**
     * Roles and tags are passed as GVector, so this wraps one string in a one-element vector.
     */
    private static GVector<String> list(String item) {
        GVector<String> list = new GVector<String>();
        list.addElement(item);
        return list;
    }

    @Test
    public void e6_agentsListCreateUpdateDeleteFeedback() throws Exception {
        assertEquals("Alex", agents.findAgentById(fleet.agentId).getName());

        agents.createAgent("Sam", "sam@example.com", "pw");
        // The created agent arrives as the event's extra; the local list grows to two and the
        // server stores the name.
        GAgent sam = (GAgent) fleet.recorder.await(3, 2).extra;
        assertEquals("Sam", sam.getName());
        assertEquals(2, agents.getAgents().length());
        assertEquals("Sam", fleet.server.fleet().getAgent(sam.getId()).getString("name"));

        agents.updateAgentName(sam, "Samuel");
        Harness.runUntil("the new name", () -> "Samuel".equals(sam.getName()));
        agents.updateAgentRoles(sam, list("driver"));
        Harness.runUntil("the role", () -> sam.getRoles().length() == 1);
        // After the local poll, the server's stored agent is checked to hold the same single role.
        assertEquals("driver", fleet.server.fleet().getAgent(sam.getId()).getJSONArray("roles").getString(0));
        agents.updateAgentTags(sam, list("north"));
        Harness.runUntil("the tag", () -> sam.getTags().length() == 1);
        assertEquals("north", sam.getTags().at(0));

        // Cleared so that each await below matches only the event of the call just made: first the
        // password, then the avatar.
        fleet.recorder.clear();
        agents.updateAgentPassword(sam, "pw2");
        assertEquals(sam, fleet.recorder.await(3, 8).extra);
        fleet.recorder.clear();
        // An 8 by 8 ARGB_8888 bitmap holds 256 bytes of pixels; the server must record a non-zero
        // avatar_bytes.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        agents.updateAgentAvatar(sam, new AndroidDrawable(photo));
        assertEquals(sam, fleet.recorder.await(3, 8).extra);
        assertTrue(fleet.server.fleet().getAgent(sam.getId()).getInt("avatar_bytes") > 0);

        // Renaming oneself also updates the manager's own agent.
        agents.updateAgentName(agents.findAgentById(fleet.agentId), "Alex Brown");
        // Renaming the fixture's agent through the agent manager must also change the manager's
        // self agent.
        fleet.recorder.await(1, 256);
        assertEquals("Alex Brown", manager.getSelfAgent().getName());

        agents.deleteAgent(sam);
        // The local list shrinks at once, while the server's deletion is polled.
        assertEquals(1, agents.getAgents().length());
        Harness.runUntil("the deletion", () -> fleet.server.fleet().getAgent(sam.getId()) == null);

        GPrimitive feedback = CoreFactory.createPrimitive(2);
        // The rating is put as a long; the server logs an event that starts with "feedback" and
        // the agent id and contains the text.
        feedback.put("rating", 5L);
        feedback.put("text", "Smooth day");
        agents.submitAgentFeedback(feedback);
        Harness.runUntil("the feedback", () -> fleet.server.fleet().getEvents().stream()
            .anyMatch(e -> e.startsWith("feedback " + fleet.agentId) && e.contains("Smooth day")));
    }

    @Test
    public void e6_refusedAgentCalls() throws Exception {
        // A username that is taken.
        agents.createAgent("Another Alex", FleetFixture.USER, "pw");
        assertEquals("username_taken", fleet.recorder.await(3, 4).extra);
        assertEquals(1, agents.getAgents().length());

        // An agent that is gone from the server: the update fails, the name stays.
        long sam = fleet.server.fleet().seedAgent(fleet.orgId, "Sam", "sam@example.com", "pw");
        agents.refresh();
        Harness.runUntil("Sam", () -> agents.findAgentById(sam) != null);
        // Moving the agent to org -1 on the server makes the update fail with "not_found"; the
        // local name stays "Sam" and no event of the kind seen for successful updates is recorded.
        fleet.server.fleet().getAgent(sam).put("org_id", -1);
        agents.updateAgentName(agents.findAgentById(sam), "Samuel");
        assertEquals("not_found", fleet.recorder.await(3, 16).extra);
        assertEquals("Sam", agents.findAgentById(sam).getName());
        assertNull(fleet.recorder.find(3, 8));
    }

    /** A refresh still waiting for its post when the app stops the manager is dropped quietly. */
    @Test
    public void e6_stopRightAfterRefresh() {
        agents.refresh();
        // Stopping right after refresh leaves its post pending; idling the looper for one second
        // lets it run, and the test passes if nothing throws.
        manager.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }
}
