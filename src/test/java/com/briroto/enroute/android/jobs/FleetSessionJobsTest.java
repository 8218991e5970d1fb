/*
 * Covers the manager's lifecycle on the fleet side. This means starting, logging in with
 * credentials or with a token, going on from a stored token, logging out, stopping, and how
 * refused logins end. The config disables phases so that e2 can turn them on with a push and watch
 * the config refresh. Every step is checked through (1, n) events on the shared recorder, and a
 * logout reports its reason as the extra of (1, 2). The recorder is cleared before each new start,
 * so find sees only that start's events.
 */
package com.briroto.enroute.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.enroute.android.api.GEnRouteManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E1 (start, log in, log out, stop) and E2 (organization and own agent, refreshed on a push). */
@RunWith(RobolectricTestRunner.class)
public class FleetSessionJobsTest {
    private FleetFixture fleet;

    @Before
    public void setUp() throws Exception {
        fleet = new FleetFixture(FleetFixture.org(new JSONObject().put("phases", new JSONObject().put("enabled", false))));
    }

    @After
    public void tearDown() {
        fleet.stop();
    }

    @Test
    public void e1_startLogInWithCredentialsResumeLogOutStop() {
        GEnRouteManager manager = fleet.start(1);
        // A first start with nothing stored raises (1, 64) before any login.
        fleet.recorder.await(1, 64);
        assertTrue(manager.isLoginNeeded());
        assertTrue(manager.loginWithCredentials(FleetFixture.USER, FleetFixture.PASSWORD));
        // A successful login raises (1, 1) and then (1, 16), and both must arrive.
        fleet.recorder.await(1, 1);
        fleet.recorder.await(1, 16);
        assertNotNull(manager.getEnRouteToken());
        manager.stop();
        // The stop is reported as (1, 8).
        fleet.recorder.await(1, 8);

        // A new start finds the stored token and syncs without a login.
        fleet.recorder.clear();
        manager = fleet.start(0);
        fleet.recorder.await(1, 16);
        // There is no (1, 64) on this start, so no login was asked for.
        assertNull(fleet.recorder.find(1, 64));
        assertEquals(fleet.agentId, manager.getSelfAgent().getId());

        manager.logout(1);
        // The reason passed to logout comes back as the extra of (1, 2), boxed as a Long.
        assertEquals(1L, fleet.recorder.await(1, 2).extra);
        fleet.recorder.await(1, 8);
        assertFalse(manager.isStarted());
        // logout(1) also reaches the server, which records "logout " followed by the agent id.
        assertTrue(fleet.server.fleet().getEvents().contains("logout " + fleet.agentId));
    }

    @Test
    public void e1_logInWithToken() {
        GEnRouteManager manager = fleet.start(2);
        fleet.recorder.await(1, 64);
        // A token of the form agent: plus the id, with an expiry one hour ahead (3600000 ms).
        assertTrue(manager.loginWithToken("agent:" + fleet.agentId, System.currentTimeMillis() + 3600000L));
        fleet.recorder.await(1, 1);
        fleet.recorder.await(1, 16);
        assertEquals(fleet.agentId, manager.getSelfAgent().getId());
        assertEquals("agent:" + fleet.agentId, manager.getEnRouteToken());
    }

    @Test
    public void e1_rejectedTokenAsksForANewOne() {
        // The app's identity provider hands out a token of the fleet's server (here from a login
        // whose local session is dropped without a server logout).
        GEnRouteManager manager = fleet.login();
        String issued = manager.getEnRouteToken();
        manager.logout(2);
        fleet.recorder.await(1, 8);

        fleet.recorder.clear();
        manager = fleet.start(2);
        // The listener on the task manager records its (2, 1) event, which shows the task calls
        // completing.
        manager.getTaskManager().addListener(fleet.recorder);
        manager.loginWithToken(issued, System.currentTimeMillis() + 3600000L);
        fleet.recorder.await(2, 1);

        // The server stops taking the token: the app is asked for a new one, and the held calls go on.
        fleet.server.fleet().expireToken(issued);
        fleet.recorder.clear();
        // After the expiry, refresh() ends in (1, 64), the same request for a login that a fresh
        // start gives.
        manager.refresh();
        fleet.recorder.await(1, 64);
        // No task event arrives while the token is refused, so the calls are waiting.
        assertNull(fleet.recorder.find(2, 1));
        assertTrue(manager.loginWithToken("agent:" + fleet.agentId, System.currentTimeMillis() + 3600000L));
        fleet.recorder.await(2, 1);
        assertTrue(manager.isStarted());
        // No (1, 2) event appears, so the manager was never logged out during the exchange.
        assertNull(fleet.recorder.find(1, 2));
    }

    @Test
    public void e1_refusedLogins() throws Exception {
        // A bad password: logged out with reason 3 (login failed), and stopped.
        GEnRouteManager manager = fleet.start(1);
        manager.loginWithCredentials(FleetFixture.USER, "wrong");
        assertEquals(3L, fleet.recorder.await(1, 2).extra);
        fleet.recorder.await(1, 8);

        // A token that names no agent: reason 4 (invalid token).
        fleet.recorder.clear();
        manager = fleet.start(2);
        // agent:1 is expected to match no seeded agent, so the server rejects the token.
        manager.loginWithToken("agent:1", System.currentTimeMillis() + 3600000L);
        assertEquals(4L, fleet.recorder.await(1, 2).extra);
        // There is no (1, 16) event, so the manager never synced.
        assertNull(fleet.recorder.find(1, 16));

        // A token that expires within the minute is refused at once, also with reason 4.
        fleet.recorder.clear();
        manager = fleet.start(2);
        // An expiry 1000 ms ahead falls inside the minute, so loginWithToken itself returns false
        // before any server call.
        assertFalse(manager.loginWithToken("agent:" + fleet.agentId, System.currentTimeMillis() + 1000L));
        assertEquals(4L, fleet.recorder.await(1, 2).extra);

        // An organization that needs a newer SDK build than 43: reason 2.
        long newer = fleet.server.fleet().seedOrganization(new JSONObject().put("name", "Newer")
            .put("global", new JSONObject().put("min_sdk_build", 44)).put("config", new JSONObject()));
        // A second organization with min_sdk_build 44 in its global section, and an agent of its
        // own.
        fleet.server.fleet().seedAgent(newer, "Sam", "sam@example.com", "pw");
        fleet.recorder.clear();
        manager = fleet.start(1);
        manager.loginWithCredentials("sam@example.com", "pw");
        // This login is first accepted with (1, 1), and only after that refused with reason 2,
        // with no sync.
        fleet.recorder.await(1, 1);
        assertEquals(2L, fleet.recorder.await(1, 2).extra);
        assertNull(fleet.recorder.find(1, 16));
    }

    @Test
    public void e2_organizationAndSelfAgentRefreshedOnPush() throws Exception {
        GEnRouteManager manager = fleet.login();
        assertEquals(fleet.orgId, manager.getOrganization().getId());
        assertEquals("Deliveries", manager.getOrganization().getName());
        // The organization carries the SDK host that FleetFixture seeded as briroto_api_server.
        assertEquals(fleet.server.getSdkHost(), manager.getOrganization().getBrirotoApiServer());
        assertFalse(manager.getOrganization().getConfig().isPhaseSupportEnabled());
        assertEquals("Alex", manager.getSelfAgent().getName());
        assertEquals(FleetFixture.USER, manager.getSelfAgent().getEmail());

        // The organization's administrators turn phases on; the push makes the app fetch the config.
        fleet.server.fleet().getOrganization(fleet.orgId).getJSONObject("config")
            .put("phases", new JSONObject().put("enabled", true));
        fleet.push(new JSONObject().put("name", "org_config_modified"));
        // The (1, 128) event marks the refreshed organization, after which phases read as enabled.
        fleet.recorder.await(1, 128);
        assertTrue(manager.getOrganization().getConfig().isPhaseSupportEnabled());

        fleet.server.fleet().getAgent(fleet.agentId).put("name", "Alex Brown");
        fleet.push(new JSONObject().put("name", "agent_profile_modified"));
        // The profile push refreshes the own agent, reported as (1, 256).
        fleet.recorder.await(1, 256);
        assertEquals("Alex Brown", manager.getSelfAgent().getName());
    }
}
