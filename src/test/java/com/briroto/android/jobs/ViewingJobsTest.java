/*
 * Exercises viewing other users' shared locations and asking someone for theirs, all against a
 * StandInServer. setUp signs in with the listener attached before start, so it hears the SDK's
 * first events. otherUserShares seeds a second account with a nickname, a half-hour ticket, a link
 * invite and two past points. The tests then decode or open that invite, track the user and check
 * both the SDK's objects and the server's stored invite. b8 builds a request ticket whose
 * recipient invite carries a nested ticket and checks the request body the server keeps.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.api.GUserTicket;
import com.briroto.testing.Harness;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** B7 (open an invite and watch another user's location) and B8 (request someone's location). */
@RunWith(RobolectricTestRunner.class)
public class ViewingJobsTest
{
    private StandInServer _server;
    private GBriroto _briroto;
    private final Harness.Recorder _events = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("key");
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "key");
        // The listener is added before start, so events emitted during start are recorded; the
        // await below holds setUp until the first expected one arrives.
        _briroto.addListener(_events);
        _briroto.start();
        _briroto.setActive(true);
        _events.await(1, 4);
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

    /** Another account of the same server shares a ticket with a link invite and two points: {user, ticket, code}. */
    private String[] otherUserShares(String nickname, double lat, double lng) throws Exception
    {
        String user = _server.sdk().seedAccount("key")[0];
        _server.sdk().seedNickname(user, nickname);
        // 30 * 60 * 1000 is 1800000 ms, half an hour.
        String ticket = _server.sdk().seedTicket(user, 30 * 60 * 1000);
        String code = _server.sdk().seedInvite(ticket, "link");
        long now = System.currentTimeMillis();
        // The points are 20 s and 10 s old, and the second is 0.001 degrees (about 111 m) further
        // north, so a viewer starts with a two-point track.
        _server.sdk().seedLocation(ticket, now - 20000, lat, lng);
        _server.sdk().seedLocation(ticket, now - 10000, lat + 0.001, lng);
        return new String[] { user, ticket, code };
    }

    @Test
    public void b7_openInviteAndWatchAnotherUsersLocation() throws Exception
    {
        String[] alice = otherUserShares("Alice", 47.60, -122.33);
        String[] bob = otherUserShares("Bob", 47.65, -122.30);
        GUserManager users = _briroto.getUserManager();

        // Alice's code is looked at first (properties only), then viewed and tracked.
        assertNotNull(_briroto.decodeInvite(alice[2], 1));
        Harness.Event found = _events.await(1, 1048576);
        // The event's extra is cast to GUserTicket and handed to viewTicket, which must return a
        // ticket.
        GTicket seen = users.viewTicket((GUserTicket) found.extra);
        assertNotNull(seen);
        GUser aliceUser = users.findUserByUserId(alice[0]);
        assertEquals("Alice", aliceUser.getNickname());
        assertEquals(1, users.startTracking(aliceUser));

        // Bob's link arrives in a message (its host is one the server's config names); flag 2 tracks him at once.
        String message = "Bob shares his location: https://" + _server.getSdkHost() + "/" + bob[2];
        // extractInviteCodes finds the code only once the server's config naming that host has
        // arrived, so the test polls until exactly one code is found.
        Harness.runUntil("the server's invite hosts", () -> _briroto.extractInviteCodes(message).length() == 1);
        assertTrue(_briroto.openUrl(message, 2, null));
        _events.await(65538, 1);
        Harness.runUntil("Bob viewed", () -> users.findUserByUserId(bob[0]) != null);
        GUser bobUser = users.findUserByUserId(bob[0]);
        assertEquals("Bob", bobUser.getNickname());
        // Bob's active ticket already holds both seeded points right after he is viewed.
        assertEquals(2, bobUser.getActive().getTrack().length());
        assertEquals(1, users.getNumTrackers(bobUser));

        // Both move on; the polls bring the new points.
        Harness.Recorder aliceEvents = new Harness.Recorder();
        aliceUser.getActive().addListener(aliceEvents);
        // A third point for each user; the test waits until both tracks reach three, which the
        // SDK's polling must bring.
        _server.sdk().seedLocation(alice[1], System.currentTimeMillis(), 47.602, -122.33);
        _server.sdk().seedLocation(bob[1], System.currentTimeMillis(), 47.652, -122.30);
        Harness.runUntil("the new points", () -> aliceUser.getActive().getTrack().length() == 3
            && bobUser.getActive().getTrack().length() == 3);
        // The user's location follows the newest point, 47.602, within 1e-6.
        assertEquals(47.602, aliceUser.getLocation().getLatitude(), 1e-6);
        assertNotNull(aliceEvents.find(4, 128));
        JSONObject invite = _server.sdk().getInvite(alice[2]);
        // The server records this user's id among the invite's viewers.
        assertTrue(invite.getJSONObject("viewers").has(users.getSelf().getId()));
    }

    @Test
    public void inviteFaults_unknownCodeAndTicketEndedBySharer() throws Exception
    {
        String[] alice = otherUserShares("Alice", 47.60, -122.33);
        GUserManager users = _briroto.getUserManager();

        // A code of the right kind that the server doesn't know: the sink hears the failure.
        char first = alice[2].charAt(0);
        // Flips the first character between '1' and '2' (anything else becomes '1'), so the code
        // keeps its length and form but differs from the seeded one, for example "1xyz" becomes
        // "2xyz".
        String unknown = (first == '1' ? '2' : '1') + alice[2].substring(1);
        GEventSink sink = _briroto.decodeInvite(unknown, 0);
        Harness.Recorder sinkEvents = new Harness.Recorder();
        sink.addListener(sinkEvents);
        sinkEvents.await(2, 2);
        assertEquals(unknown, sinkEvents.find(2, 2).extra);
        // The user list stays at one entry, so the failed decode added nobody.
        assertEquals(1, users.getUsers().length());

        // Alice's ticket is watched until she ends it; then it expires here too.
        _briroto.decodeInvite(alice[2], 2);
        Harness.runUntil("Alice viewed", () -> users.findUserByUserId(alice[0]) != null);
        GTicket watched = users.findUserByUserId(alice[0]).getTickets().at(0);
        Harness.Recorder watchedEvents = new Harness.Recorder();
        watched.addListener(watchedEvents);
        // The seeded end_time is 1 s in the past, so the sharer's ticket has ended on the server
        // and the poll must bring the watched ticket to the state the label calls expired.
        _server.sdk().seedData(alice[1], 0, "end_time", System.currentTimeMillis() - 1000);
        Harness.runUntil("the watched ticket expired", () -> watched.getState() == 64);
        assertNotNull(watchedEvents.find(4, 2));
    }

    @Test
    public void b8_requestSomeonesLocation() throws Exception
    {
        // The ticket asked for: half an hour, with a message, shared back to this user.
        GTicket asked = BrirotoFactory.createTicket(30 * 60 * 1000, "Where are you?", null);
        asked.addInvite(BrirotoFactory.createInvite(1, null, _briroto.getUserManager().getSelf().getId()));
        GInvite recipient = BrirotoFactory.createInvite(2, "Dana", "dana@example.com");
        recipient.setRequestTicket(asked);
        // The outer request ticket has a zero duration and no message; it only carries the
        // recipient.
        GTicket request = BrirotoFactory.createTicket(0, null, null);
        Harness.Recorder requestEvents = new Harness.Recorder();
        request.addListener(requestEvents);
        assertTrue(request.addInvite(recipient));
        _briroto.requestTicket(request);

        requestEvents.await(4, 262144);
        assertNotNull(recipient.getCode());
        // The invite's URL ends in its code after a slash.
        assertTrue(recipient.getUrl().endsWith("/" + recipient.getCode()));
        JSONObject invite = _server.sdk().getInvite(recipient.getCode());
        // The server stores the invite as an email invite marked sent, and its request body keeps
        // the message, the 1800000 ms duration and this user's id as the first invite address.
        assertEquals("email", invite.getString("type"));
        assertEquals("dana@example.com", invite.getString("address"));
        assertEquals("sent", invite.getString("status"));
        JSONObject body = invite.getJSONObject("request");
        assertEquals("Where are you?", body.getString("message"));
        assertEquals(30 * 60 * 1000, body.getLong("duration"));
        assertEquals(_briroto.getUserManager().getSelf().getId(), body.getJSONArray("invites").getJSONObject(0).getString("address"));
    }
}
