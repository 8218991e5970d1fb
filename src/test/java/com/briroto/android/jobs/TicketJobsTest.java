/*
 * Tests sharing, changing, listing and tracking tickets end to end against the StandInServer.
 * setUp seeds a 5 s post rate period and waits until the instance has it, because data rows go out
 * with the periodic posts. start builds a signed-in, active instance with the applications manager
 * on. share sends a ticket to a fixed place and waits for its event and for every invite's
 * server-made code, and move feeds GPS fixes through Robolectric's location manager. Assertions
 * read the server's ticket, invite and properties JSON through helpers that turn checked
 * exceptions into AssertionError, so they can run inside runUntil.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.testing.Harness;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import standin.StandInServer;

/** B3 (share a ticket with invites), B4 (change it), B5 (history), B6 (upload own locations). */
@RunWith(RobolectricTestRunner.class)
public class TicketJobsTest
{
    private StandInServer _server;
    private GBriroto _briroto;
    private final Harness.Recorder _events = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("key");
        // Data rows go out with the posts, every post rate period.
        _server.sdk().seedConfig(new JSONObject().put("post_rate_period", 5000L));
        start();
        // Polled because the config only arrives after sign-in.
        Harness.runUntil("the server's config", () -> _briroto.getConfig().getPostRatePeriod() == 5000);
        _briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
    }

    /** The app's start: create, listen, start, in the foreground, signed in. */
    private void start()
    {
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "key");
        _briroto.addListener(_events);
        _briroto.enableApplicationsManager(true);
        _briroto.start();
        _briroto.setActive(true);
        // The recorder spans restarts, so a caller that needs only the new instance's events
        // clears it first.
        _events.await(1, 4);
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

    /** Sends a ticket with the given invites and waits until the server has made them all. */
    private GTicket share(long duration, String message, Harness.Recorder ticketEvents, GInvite... invites)
    {
        GTicket ticket = BrirotoFactory.createTicket(duration, message, BrirotoFactory.createPlace(47.6205, -122.3493, "Space Needle"));
        for (GInvite invite : invites)
        {
            // addInvite must accept each invite; a refused one fails the test here.
            assertTrue(ticket.addInvite(invite));
        }
        ticket.addListener(ticketEvents);
        assertTrue(_briroto.sendTicket(ticket));
        // The first ticket event can come before the invites have codes, so the codes are polled
        // next.
        ticketEvents.await(4, 1);
        Harness.runUntil("the invites' codes", () -> {
            for (GInvite invite : invites)
            {
                if (invite.getCode() == null)
                {
                    return false;
                }
            }
            return true;
        });
        return ticket;
    }

    @Test
    public void b3_shareTicketWithLinkSmsAndAppInvites() throws Exception
    {
        // The server sends the SMS (Robolectric's Android has no SMS service to send it from here).
        _briroto.setSmsSendMode(3);
        Harness.Recorder ticketEvents = new Harness.Recorder();
        GInvite link = BrirotoFactory.createInvite(6, "Friend", null);
        GInvite sms = BrirotoFactory.createInvite(3, "Bob", "+15555550123");
        GInvite app = BrirotoFactory.createInvite(11, "messagext", "Carol", null);
        GTicket ticket = share(15 * 60 * 1000, "On my way", ticketEvents, link, sms, app);

        assertNotNull(ticket.getId());
        assertTrue(link.getUrl().endsWith("/" + link.getCode()));
        JSONObject server = _server.sdk().getTicket(ticket.getId());
        JSONArray invites = server.getJSONArray("invites");
        assertEquals(3, invites.length());
        // The link is only made, the server sends the SMS, the app invite goes through the app.
        assertNotNull(ticketEvents.find(4, 0x1000));
        // Nothing sends the link invite, so it stays at "client", while the SMS and app invites
        // reach "sent".
        assertEquals("client", _server.sdk().getInvite(link.getCode()).getString("status"));
        assertEquals("sms", _server.sdk().getInvite(sms.getCode()).getString("type"));
        assertEquals("sent", _server.sdk().getInvite(sms.getCode()).getString("status"));
        assertEquals("app", _server.sdk().getInvite(app.getCode()).getString("type"));
        // The app invite reaches "sent" later than the SMS, so its status is polled before its
        // event is looked up.
        Harness.runUntil("the app invite's status", () -> "sent".equals(status(app.getCode())));
        assertNotNull(ticketEvents.find(4, 0x2000));
        // Message and place are stored in the ticket's properties on the server and arrive with a
        // post, hence the wait.
        Harness.runUntil("the message on the server", () -> properties(ticket.getId()).contains("On my way"));
        assertTrue(properties(ticket.getId()).contains("Space Needle"));
    }

    @Test
    public void b4_changeTicket() throws Exception
    {
        Harness.Recorder ticketEvents = new Harness.Recorder();
        GTicket ticket = share(15 * 60 * 1000, "On my way", ticketEvents, BrirotoFactory.createInvite(6, "Friend", null));
        String id = ticket.getId();
        // The end before extending; the server's end must later be at least 10 min beyond it, with
        // 2 s allowed for clock timing.
        long end = ticket.getExpireTime();

        assertTrue(ticket.extend(10 * 60 * 1000));
        assertNotNull(ticketEvents.find(4, 16));
        Harness.runUntil("the later end on the server", () -> serverTicket(id).optLong("end_time") >= end + 10 * 60 * 1000 - 2000);

        // -1 is accepted as the duration here, while -5 is refused in the faults test; the message
        // and the destination each raise their own event.
        assertTrue(ticket.modify(-1, "Running late", BrirotoFactory.createPlace(47.6097, -122.3331, "Pike Place")));
        assertNotNull(ticketEvents.find(4, 0x20));
        assertNotNull(ticketEvents.find(4, 0x40));
        Harness.runUntil("message and destination on the server",
            () -> properties(id).contains("Running late") && properties(id).contains("Pike Place"));

        // The message is cleared locally at once and on the server after a post.
        assertTrue(ticket.clear(true, false));
        Harness.runUntil("the message cleared on the server", () -> !properties(id).contains("Running late"));
        assertNull(ticket.getMessage());

        GPrimitive value = CoreFactory.createPrimitive("gate B7");
        // A data row of type 77 under the key "gate" can be read back at once through getProperty,
        // and reaches the server with the next post.
        assertTrue(ticket.appendData(77, "gate", value));
        assertNotNull(ticketEvents.find(4, 4194304));
        assertEquals("gate B7", ticket.getProperty(77, "gate").getString());
        Harness.runUntil("the data row on the server", () -> properties(id).contains("gate B7"));

        // After expire, the server's end is at or before now, the ticket stops being active, and
        // extend is refused.
        assertTrue(ticket.expire());
        Harness.runUntil("the end on the server", () -> serverTicket(id).optLong("end_time") <= System.currentTimeMillis());
        Harness.runUntil("the ticket expired", () -> !ticket.isActive());
        assertFalse("an expired ticket can't be changed", ticket.extend(60000));
    }

    @Test
    public void b5_historySyncDeleteAndCompleteAfterExpiry() throws Exception
    {
        Harness.Recorder aEvents = new Harness.Recorder();
        Harness.Recorder bEvents = new Harness.Recorder();
        GTicket a = share(15 * 60 * 1000, "A", aEvents, BrirotoFactory.createInvite(6, "Friend", null));
        GTicket b = share(15 * 60 * 1000, "B", bEvents, BrirotoFactory.createInvite(6, "Friend", null));
        move(47.6205, -122.3493);
        // The fix must reach the server before b expires, because completion needs a sent
        // location.
        Harness.runUntil("the point on the server", () -> serverTicket(b.getId()).optJSONArray("location").length() == 1);

        // An expired ticket that has sent its location is completed.
        assertTrue(b.expire());
        bEvents.await(4, 2);
        // The test waits for both events before checking that b is completed locally and on the
        // server.
        bEvents.await(4, 0x4000000);
        assertTrue(b.isCompleted());
        assertTrue(serverTicket(b.getId()).getBoolean("completed"));

        // Another device of the user extends A while this app is stopped; the next start syncs.
        _briroto.stop();
        // 20 min past A's end, written straight into the server's data as another device would.
        long end = a.getExpireTime() + 20 * 60 * 1000;
        _server.sdk().seedData(a.getId(), 0, "end_time", end);
        // Cleared so the removal lookup below only matches events of the restarted instance.
        _events.clear();
        start();
        GHistoryManager history = _briroto.getHistoryManager();
        // Until the sync is done, the history may still hold A's old end time.
        Harness.runUntil("the history synced", history::isSynced);
        GTicket synced = history.findTicketByTicketId(a.getId());
        assertEquals(end, synced.getExpireTime());
        _events.await(1, 32);

        assertTrue(synced.deleteTicket());
        // The removal event is matched by identity: its extra must be the very ticket object that
        // was deleted.
        Harness.runUntil("A removed from the history", () -> _events.find(1, 65536, e -> e.extra == synced) != null);
        assertNull(history.findTicketByTicketId(a.getId()));
        // Deletion reaches the server too, where the ticket lookup now returns null.
        assertNull(serverTicket(a.getId()));
    }

    @Test
    public void b6_uploadOwnLocationsWhileSharing() throws Exception
    {
        Harness.Recorder ticketEvents = new Harness.Recorder();
        GTicket ticket = share(15 * 60 * 1000, null, ticketEvents, BrirotoFactory.createInvite(6, "Friend", null));
        // Fixes about 11 m and a quarter of a second apart (faster ones the SDK drops as implausible).
        double[][] path = { { 47.6205, -122.3493 }, { 47.6206, -122.3493 }, { 47.6207, -122.3493 } };
        for (double[] point : path)
        {
            move(point[0], point[1]);
        }
        // The predicate requires the 8192 bit in the matched event's code.
        assertNotNull(_events.find(1, 256 | 8192, e -> (e.code & 8192) != 0));
        assertNotNull(ticketEvents.find(4, 128));
        assertEquals(path.length, ticket.getTrack().length());
        // The trail reaches the server with the posts, so its length is polled.
        Harness.runUntil("the trail on the server", () -> serverTicket(ticket.getId()).optJSONArray("location").length() == path.length);
        JSONArray trail = serverTicket(ticket.getId()).getJSONArray("location");
        // Latitudes go up as millionths of a degree: 47.6205 × 1,000,000 = 47620500.
        assertEquals(47620500, trail.getJSONArray(0).getLong(1));
        // Later points are relative to the one before: 47.6207 − 47.6206 = 0.0001°, which is 100.
        assertEquals(100, trail.getJSONArray(2).getLong(1));
        // The fixes' speed of 4.5 m/s goes up in hundredths: 4.5 × 100 = 450.
        assertEquals(450, trail.getJSONArray(0).getLong(3));
    }

    @Test
    public void ticketFaults_refusedChangesMaximumDurationAndTicketEndedElsewhere() throws Exception
    {
        Harness.Recorder ticketEvents = new Harness.Recorder();
        GTicket ticket = share(15 * 60 * 1000, "On my way", ticketEvents, BrirotoFactory.createInvite(6, "Friend", null));
        String id = ticket.getId();

        GPrimitive value = CoreFactory.createPrimitive(1L);
        // Each change is refused: a duration of -5, an extension of 0, a negative data type and an
        // empty key.
        assertFalse(ticket.modify(-5, null, null));
        assertFalse(ticket.extend(0));
        assertFalse(ticket.appendData(-1, "x", value));
        assertFalse(ticket.appendData(1, "", value));

        // More than the server's maximum (8 h) is cut to it.
        long asked = System.currentTimeMillis();
        // 24 h is asked for; the server's 8 h maximum (28800000 ms) caps it, so the end lands
        // between one and eight hours from now.
        assertTrue(ticket.modify(24 * 60 * 60 * 1000L, null, null));
        Harness.runUntil("the new end on the server", () -> serverTicket(id).optLong("end_time") > asked + 60 * 60 * 1000L);
        assertTrue(serverTicket(id).getLong("end_time") <= System.currentTimeMillis() + 28800000L);

        // Another device of the user has ended the ticket: the server refuses to expire it again
        // (incorrect_state), and the ticket ends here too instead of staying in "expiring".
        _server.sdk().seedData(id, 0, "end_time", System.currentTimeMillis() - 1000);
        assertTrue(ticket.expire());
        Harness.runUntil("the ticket expired", () -> ticket.getState() == 64);
        assertNotNull(ticketEvents.find(4, 2));
    }

    /** A GPS fix through Robolectric's location manager, taken once it reached the SDK. */
    private void move(double lat, double lng)
    {
        // The send time stamps the fix and also gates the wait below.
        long sent = System.currentTimeMillis();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(8);
        fix.setSpeed(4.5f);
        fix.setTime(sent);
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.simulateLocation(fix);
        Harness.runUntil("the fix reaching the SDK", () -> {
            GLocation self = _briroto.getLocationManager().getLocation();
            // The extra 250 ms keeps consecutive fixes at least a quarter of a second apart, which
            // the SDK needs in order to keep them.
            return self != null && self.getLatitude() == lat && System.currentTimeMillis() - sent > 250;
        });
    }

    private JSONObject serverTicket(String id)
    {
        try
        {
            return _server.sdk().getTicket(id);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    private String status(String code)
    {
        try
        {
            return _server.sdk().getInvite(code).getString("status");
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    private String properties(String ticketId)
    {
        try
        {
            // The properties array is turned into one JSON string, so tests look for a value with
            // contains.
            return _server.sdk().getTicket(ticketId).getJSONArray("properties").toString();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }
}
