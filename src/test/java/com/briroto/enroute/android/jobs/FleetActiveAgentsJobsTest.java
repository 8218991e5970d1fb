/*
 * Checks that a logged-in agent appears among its organization's active agents. FleetFixture
 * supplies a server with an organization of empty config. The test attaches the recorder to the
 * active agents manager before login, then reads its events in order: nothing of the checked kind
 * before the login event, then the self agent, then a one-entry list.
 */
package com.briroto.enroute.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.briroto.android.core.GArray;
import com.briroto.enroute.android.api.GActiveAgentsManager;
import com.briroto.enroute.android.api.GEnRouteManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E7: the logged-in agent registers among the organization's active agents. */
@RunWith(RobolectricTestRunner.class)
public class FleetActiveAgentsJobsTest {
    private FleetFixture fleet;

    @After
    public void tearDown() {
        fleet.stop();
    }

    @Test
    public void e7_selfAgentRegistersAsActive() throws Exception {
        fleet = new FleetFixture(FleetFixture.org(new JSONObject()));
        GEnRouteManager manager = fleet.start(1);
        // The app listens from the start; until the organization is known nobody registers.
        GActiveAgentsManager activeAgents = manager.getActiveAgentsManager();
        // The listener is attached before login so events emitted during login are not missed.
        activeAgents.addListener(fleet.recorder);
        manager.loginWithCredentials(FleetFixture.USER, FleetFixture.PASSWORD);
        fleet.recorder.await(1, 16);
        // By the time the login event arrives, no event of this kind has been recorded.
        assertNull(fleet.recorder.find(6, 3));

        // The manager hands out the same instance after login, so the listener added before login
        // is still attached.
        assertSame(activeAgents, manager.getActiveAgentsManager());
        assertSame(manager.getSelfAgent(), fleet.recorder.await(6, 2).extra);
        GArray<?> list = (GArray<?>) fleet.recorder.await(6, 1).extra;
        assertEquals(1, list.length());
        assertEquals(fleet.agentId, manager.getSelfAgent().getId());
        // The list's one entry is the self agent object itself, with the fixture's agent id.
        assertSame(manager.getSelfAgent(), list.at(0));
    }
}
