/*
 * Drives the fleet SDK's session and task managers against the server that a FleetFixture holds,
 * and checks both the client objects and the JSON that the server keeps. Each test builds its
 * fixture from an organization config, seeds tasks (and a session) on the server, logs in and adds
 * the fixture's recorder as a listener. It then pumps the main looper with Harness.runUntil or
 * recorder.await until the asynchronous results arrive. Every test must assign fleet, since
 * tearDown stops whatever fixture it holds.
 */
package com.briroto.enroute.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;
import com.briroto.enroute.android.api.GTaskManager;
import com.briroto.testing.Harness;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E3 (sessions and their tasks) and E4 (tasks: list, start, phase, metadata, complete). */
@RunWith(RobolectricTestRunner.class)
public class FleetTaskJobsTest {
    private FleetFixture fleet;

    @After
    public void tearDown() {
        fleet.stop();
    }

    /**
     * Seeds a task for the fixture's agent at fixed coordinates, with a destination named after
     * the description, and returns the id that the server gives it.
     */
    private long seedTask(String description) throws Exception {
        return fleet.server.fleet().seedTask(fleet.agentId, new JSONObject().put("description", description)
            .put("destination", new JSONObject().put("lat", 47.6).put("lng", -122.3).put("name", description)));
    }

    @Test
    public void e3_sessionsAndTheirTasks() throws Exception {
        // The organization's config turns sessions on here; the other tests pass an empty config.
        fleet = new FleetFixture(FleetFixture.org(new JSONObject().put("sessions", new JSONObject().put("enabled", true))));
        long first = seedTask("Pick up");
        long second = seedTask("Drop off");
        // The session lists the tasks as first, then second, which is the order checked below
        // before the agent changes it.
        long sessionId = fleet.server.fleet().seedSession(fleet.agentId, "Morning round", first, second);
        GEnRouteManager manager = fleet.login();
        manager.getSessionManager().addListener(fleet.recorder);
        // login returns before the first sync, so the looper runs until the session has loaded.
        Harness.runUntil("the session", () -> manager.getSessionManager().findSessionById(sessionId) != null);
        GSession session = manager.getSessionManager().findSessionById(sessionId);
        assertEquals("Morning round", session.getDescription());
        // The state is read before any task starts; it must become 3 once one does.
        assertEquals(1, session.getState());
        assertEquals(first, session.getTasks().at(0).getId());
        assertEquals(second, session.getTasks().at(1).getId());

        // The agent does the drop-off first.
        GVector<Object> order = new GVector<Object>();
        // The vector holds the session's own task objects in reversed order.
        order.addElement(session.getTasks().at(1));
        order.addElement(session.getTasks().at(0));
        manager.getSessionManager().updateSessionTasks(session, order);
        // The local order changes as soon as updateSessionTasks returns, without waiting for the
        // server.
        assertEquals(second, session.getTasks().at(0).getId());
        // Starting its first task starts the session.
        GTask dropOff = session.getTasks().at(0);
        // startTask returns at once; the operation appears only after the server answers, hence
        // the wait.
        assertTrue(manager.getTaskManager().startTask(dropOff));
        Harness.runUntil("the operation", () -> dropOff.getOperation() != null);
        // Clearing the recorder before refresh makes the await below match only an event that the
        // refresh raised, not one left over from login or the start.
        fleet.recorder.clear();
        manager.getSessionManager().refresh();
        assertEquals(session, fleet.recorder.await(4, 2).extra);
        assertEquals(3, session.getState());
        assertTrue(manager.getSessionManager().anyActiveSessions());
        // The refreshed session lists its tasks in the order that the server now has.
        assertEquals(second, session.getTasks().at(0).getId());
    }

    @Test
    public void e4_tasksListStartPhaseMetadataComplete() throws Exception {
        fleet = new FleetFixture(FleetFixture.org(new JSONObject()));
        long first = seedTask("Deliver parcel 17");
        long second = seedTask("Deliver parcel 18");
        GEnRouteManager manager = fleet.login();
        GTaskManager tasks = manager.getTaskManager();
        tasks.addListener(fleet.recorder);
        // Both seeded tasks must have loaded before either is looked up.
        Harness.runUntil("two tasks", () -> tasks.getTasks().length() == 2);
        GTask task = tasks.findTaskById(first);
        assertEquals("Deliver parcel 17", task.getDescription());
        assertEquals(2, tasks.getPendingTasks().length());

        // The phase is set before the operation's ticket has loaded; the ticket then carries it.
        assertTrue(tasks.startTask(task));
        assertTrue(tasks.setTaskPhase(task, "live"));
        // Each await returns the first recorded event of type 2 with the given code bit. This one
        // checks the event carrying the phase as extra2, and the next one checks the event whose
        // extra is the task.
        assertEquals("live", fleet.recorder.await(2, 32).extra2);
        assertEquals(task, fleet.recorder.await(2, 2).extra);
        assertNotNull(task.getOperation());
        assertEquals(first, task.getOperation().getTaskId());
        // Starting the task takes it out of the pending list: two before, one now.
        assertEquals(1, tasks.getPendingTasks().length());
        Harness.runUntil("the phase on the server", () -> "live".equals(fleet.server.fleet().getTask(first).optString("phase")));
        Harness.runUntil("the ticket's phase", () -> task.getOperation().getTicket() != null && "live".equals(task.getPhase()));
        // Setting the phase that the task already has returns false.
        assertFalse(tasks.setTaskPhase(task, "live"));

        tasks.addOrUpdateMetadataItem(task, "door", CoreFactory.createPrimitive("blue"));
        // The metadata event must arrive before the local list is read. Locally the item keeps its
        // name under "n", while the server stores the value under "v".
        fleet.recorder.await(2, 128);
        assertEquals("door", task.getMetadata().at(0).getString("n"));
        assertEquals("blue", fleet.server.fleet().getTask(first).getJSONArray("metadata").getJSONObject(0).getString("v"));

        assertTrue(tasks.completeOperation(task.getOperation()));
        fleet.recorder.await(2, 8);
        // Completing the operation drops the task from the manager and leaves the second task
        // first in its list, while the server keeps the task with a completion time.
        assertNull(tasks.findTaskById(first));
        assertTrue(fleet.server.fleet().getTask(first).has("completed_time"));
        assertEquals(second, tasks.getTasks().at(0).getId());
    }

    @Test
    public void e4_failedCallsReachTheListener() throws Exception {
        fleet = new FleetFixture(FleetFixture.org(new JSONObject()));
        long mine = seedTask("Deliver parcel 17");
        GEnRouteManager manager = fleet.login();
        GTaskManager tasks = manager.getTaskManager();
        tasks.addListener(fleet.recorder);
        Harness.runUntil("the task", () -> tasks.findTaskById(mine) != null);
        GTask task = tasks.findTaskById(mine);

        // The dispatcher gives the task to another agent meanwhile: the server refuses it.
        long other = fleet.server.fleet().seedAgent(fleet.orgId, "Sam", "sam@example.com", "pw");
        fleet.server.fleet().getTask(mine).put("agent_id", other);
        tasks.addOrUpdateMetadataItem(task, "door", CoreFactory.createPrimitive("blue"));
        // The refusal arrives through the listener with "not_found" as extra2, and the metadata
        // item is not kept locally.
        assertEquals("not_found", fleet.recorder.await(2, 256).extra2);
        assertEquals(0, task.getMetadata().length());

        // true here does not mean that the server agreed: its refusal comes later as an event, and
        // no operation is set.
        assertTrue(tasks.startTask(task));
        assertEquals("not_found", fleet.recorder.await(2, 4).extra2);
        assertNull(task.getOperation());
        // The failure reloads the list, which no longer holds the task.
        Harness.runUntil("the task to leave", () -> tasks.findTaskById(mine) == null);
        // Once the reload has dropped the task, startTask refuses it at once with false.
        assertFalse(tasks.startTask(task));
    }
}
