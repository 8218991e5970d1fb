/*
 * Robolectric tests of groups against a local StandInServer: viewing by "#name", tracking with
 * event polling, invites, leaving, and groups that can't be viewed or left. sharer() creates
 * another account with a one-hour ticket and an invite code. seedMember attaches that code to the
 * member, so the client can resolve each member's ticket. Events from the manager and from each
 * group go to _groupEvents; the tests wait on event 10 or 9 flags and on group states.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GGroupManager;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.testing.Harness;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** B10 (groups: view, track, events, invite, leave). */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest
{
    private StandInServer _server;
    private GBriroto _briroto;
    private String _selfId;
    private final Harness.Recorder _events = new Harness.Recorder();
    private final Harness.Recorder _groupEvents = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("key");
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "key");
        _briroto.addListener(_events);
        _briroto.start();
        _briroto.setActive(true);
        // The start event must arrive before the self user id is read.
        _events.await(1, 4);
        _selfId = _briroto.getUserManager().getSelf().getId();
        _briroto.getGroupManager().addListener(_groupEvents);
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

    /** Another user, sharing a ticket with a group through the invite code returned. */
    private String[] sharer() throws Exception
    {
        String id = _server.sdk().seedAccount("key")[0];
        // 3600000 ms is one hour.
        String ticket = _server.sdk().seedTicket(id, 3600000);
        // Returns the user id at index 0 and the invite code at index 1.
        return new String[] { id, _server.sdk().seedInvite(ticket, "link") };
    }

    private static GGroupMember member(GGroup group, String userId)
    {
        for (int i = 0; i < group.getMembers().length(); i++)
        {
            if (userId.equals(group.getMembers().at(i).getUserId()))
            {
                return group.getMembers().at(i);
            }
        }
        return null;
    }

    @Test
    public void b10_viewTrackInviteAndLeaveGroup() throws Exception
    {
        String[] ann = sharer();
        String[] bob = sharer();
        _server.sdk().groups.seedGroup("Hikers", false);
        _server.sdk().groups.seedMember("Hikers", ann[0], ann[1]);
        // This user is a member with no invite, so they share no ticket.
        _server.sdk().groups.seedMember("Hikers", _selfId, null);

        // View, by another spelling than the server's: the group is fetched with its members and
        // takes the server's name (10, 0x80000).
        GGroupManager groups = _briroto.getGroupManager();
        // Lower-case spelling; the name asserted below shows the group takes the server's
        // spelling.
        GGroup group = groups.viewGroup("#hikers");
        group.addListener(_groupEvents);
        // Masking with 0x80000 ignores other flags set in the same event.
        assertEquals(0x80000, _groupEvents.await(10, 256).code & 0x80000);
        assertEquals(4, group.getState());
        assertEquals("Hikers", group.getName());
        // Two members: the sharer and this user.
        assertEquals(2, group.getMembers().length());
        GGroupMember first = member(group, ann[0]);
        assertEquals(ann[1], first.getTicket().getCode());
        assertTrue(groups.isSynced());

        // Track: while tracked, the group's events are polled; a join, a new invite, a leave.
        assertEquals(1, groups.startTracking(group));
        _server.sdk().groups.seedMember("Hikers", bob[0], bob[1]);
        Harness.runUntil("Bob's join", () -> member(group, bob[0]) != null);
        GTicket bobFirst = member(group, bob[0]).getTicket();
        assertEquals(bob[1], bobFirst.getCode());
        String[] again = sharer();
        // Seeding bobId again with a new code replaces his ticket; the leave is seeded last, so
        // waiting for it covers both changes.
        _server.sdk().groups.seedMember("Hikers", bob[0], again[1]);
        _server.sdk().groups.seedLeave("Hikers", ann[0]);
        Harness.runUntil("Ann's leave", () -> member(group, ann[0]) == null);
        assertEquals(again[1], member(group, bob[0]).getTicket().getCode());
        _groupEvents.await(10, 32);
        // Bob's new ticket is watched by the group, his old one no longer.
        assertTrue(member(group, bob[0]).getTicket().getListeners().length() > 0);
        // The replaced ticket lost all its listeners, so the group no longer watches it.
        assertEquals(0, bobFirst.getListeners().length());

        // Invite: the server makes a link to the group, which the app hands on itself (10, 2).
        GInvite invite = BrirotoFactory.createInvite(6, "Friend", null);
        assertTrue(group.send(invite, "Come hiking"));
        _groupEvents.await(10, 2);
        assertNotNull(invite.getCode());
        // The link ends with the server's spelling of the group name.
        assertTrue(invite.getUrl().endsWith("/!Hikers"));
        assertEquals(1, _server.sdk().groups.getGroup("Hikers").getJSONArray("invites").length());

        // Leave: the server drops the user, and the group is gone here.
        assertEquals(0, groups.stopTracking(group));
        group.leave();
        _groupEvents.await(9, 8);
        // After leaving, the group is in state 6 and gone from the manager, and the server keeps
        // bobId but not this user.
        assertEquals(6, group.getState());
        assertNull(groups.findGroupByGroupId("Hikers"));
        JSONObject members = _server.sdk().groups.getGroup("Hikers").getJSONObject("members");
        assertFalse(members.has(_selfId));
        assertTrue(members.has(bob[0]));
    }

    @Test
    public void b10_groupsThatCannotBeViewedOrLeft() throws Exception
    {
        GGroupManager groups = _briroto.getGroupManager();
        // A bare "#" with no name gives null at once.
        assertNull(groups.viewGroup("#"));

        // An unknown group, and a private one of others, are dropped as gone (state 1).
        _server.sdk().groups.seedGroup("Family", false);
        GGroup unknown = groups.viewGroup("#Nobody");
        GGroup closed = groups.viewGroup("#Family");
        unknown.addListener(_groupEvents);
        closed.addListener(_groupEvents);
        // Both end in state 1: the unknown group, and the private "Family" group, which this user
        // is not a member of.
        Harness.runUntil("both groups dropped", () -> unknown.getState() == 1 && closed.getState() == 1);
        assertNull(groups.findGroupByGroupId("Family"));
        assertNotNull(_groupEvents.find(10, 1));

        // A public group viewed without being a member: leaving fails (state 9), and it is dropped.
        _server.sdk().groups.seedGroup("Runners", true);
        GGroup open = groups.viewGroup("#Runners");
        open.addListener(_groupEvents);
        Harness.runUntil("the public group", () -> open.getState() == 4);
        open.leave();
        // This user is not a member, so leaving fails with state 9 and the group is still dropped.
        Harness.runUntil("the failed leave", () -> open.getState() == 9);
        assertNull(groups.findGroupByGroupId("Runners"));
    }

    @Test
    public void b10_inviteSentBeforeTheGroupIsFetchedWaitsForIt() throws Exception
    {
        _server.sdk().groups.seedGroup("Hikers", false);
        _server.sdk().groups.seedMember("Hikers", _selfId, null);
        GGroup group = _briroto.getGroupManager().viewGroup("#Hikers");
        group.addListener(_groupEvents);
        GInvite invite = BrirotoFactory.createInvite(6, "Friend", null);
        // Right after viewGroup the group is in state 2. send is still accepted, and the invite
        // stays in state 0 until the fetch is done.
        assertEquals(2, group.getState());
        assertTrue(group.send(invite, null));
        assertEquals(0, invite.getState());

        _groupEvents.await(10, 2);
        assertEquals(4, group.getState());
        assertNotNull(invite.getCode());
        // After the fetch completes the queued invite is sent: it has a code and the server holds
        // one invite.
        assertEquals(1, _server.sdk().groups.getGroup("Hikers").getJSONArray("invites").length());
    }
}
