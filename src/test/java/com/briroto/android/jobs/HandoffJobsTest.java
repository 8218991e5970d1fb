/*
 * Exercises the hand-off manager against a local server and an in-flight portal, checking the
 * ownership record that the server keeps for each ticket id. setUp signs in and grants consent, so
 * every test starts with a signed-in user. The b20 and rule tests force or disable a named
 * provider directly. The b29 test instead switches the emulated wifi network and lets the "gogo"
 * provider find the flight by itself. Hand-off manager events collect in one recorder, and an
 * event's extra carries the provider involved; the listener is attached last in setUp, after
 * sign-in and consent.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHandoffManager;
import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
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
import org.robolectric.shadows.ShadowWifiInfo;
import standin.InflightPortal;
import standin.StandInServer;

/**
 * B20: hand-off of the ownership of the user's tickets, to a provider or one ticket at a time. B29: on
 * the plane's wifi the in-flight provider detects the flight, shares its positions and hands the
 * ticket off.
 */
@RunWith(RobolectricTestRunner.class)
public class HandoffJobsTest
{
    private StandInServer _server;
    private InflightPortal _portal;
    private GBriroto _briroto;
    /**
     * JUnit builds a fresh instance for every test method, so each test gets an empty recorder and
     * sees only its own hand-off events.
     */
    private final Harness.Recorder _events = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("k");
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "k");
        // The in-flight provider asks the portal stand-in, on the plane's wifi "skywifi".
        _portal = new InflightPortal();
        // The gogo provider is pointed at the portal's status URL and bound to the SSID "skywifi"
        // before start(); b29's network switch only matches the SSID set here.
        GPrimitive inflight = data("inflight_endpoint", _portal.getStatusUrl());
        inflight.put("wifi_ssid", "skywifi");
        _briroto.getHandoffManager().overrideProviderConfig("gogo", inflight);
        _briroto.start();
        _briroto.setActive(true);
        // Tests after this point can rely on a signed-in user, because setUp does not return until
        // the access token exists.
        Harness.runUntil("sign-in", () -> _briroto.getAccessToken() != null);
        _briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
        _briroto.getHandoffManager().addListener(_events);
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _portal.stop();
        _server.stop();
    }

    /**
     * Sends a 15-minute ticket (15 * 60 * 1000 = 900000 ms) and returns once the server has given
     * it an id. Every ownership lookup is keyed by that id, so callers must not query the server
     * before this returns.
     */
    private GTicket sendTicket()
    {
        GTicket ticket = BrirotoFactory.createTicket(15 * 60 * 1000, "On my way", null);
        assertTrue(_briroto.sendTicket(ticket));
        Harness.runUntil("the ticket's id", () -> ticket.getId() != null);
        return ticket;
    }

    private static GPrimitive data(String key, String value)
    {
        GPrimitive data = CoreFactory.createPrimitive(2);
        data.put(key, value);
        return data;
    }

    @Test
    public void b20_handoff() throws Exception
    {
        GTicket ticket = sendTicket();
        GHandoffManager manager = _briroto.getHandoffManager();
        assertTrue(manager.forceHandoffProvider("ticket_handoff", data("vehicle", "car-7")));
        // The forced provider arrives as the extra of event (12, 1) and keeps the id it was forced
        // with, although the server records the owner below as "ticket".
        GHandoffProvider provider = (GHandoffProvider) _events.await(12, 1).extra;
        assertEquals("ticket_handoff", provider.getProviderId());
        assertTrue(provider.isEnabled());
        // The server's ownership record appears asynchronously, so poll for it before reading its
        // fields.
        Harness.runUntil("the hand-off", () -> _server.sdk().handoff.getOwnership(ticket.getId()) != null);
        JSONObject ownership = _server.sdk().handoff.getOwnership(ticket.getId());
        assertEquals("ticket", ownership.getString("provider"));
        assertEquals("car-7", ownership.getJSONObject("data").getString("vehicle"));

        // Disabling returns true here because a provider is active; handoff_providerRules shows it
        // returns false when none is.
        assertTrue(manager.disableHandoffProvider());
        _events.await(12, 4);
        assertNull(manager.getHandoffProvider());

        // Per-ticket ownership works with no provider active: the server's owner changes from
        // "ticket" to "watch". optString can be used because the record already exists from the
        // forced hand-off.
        ticket.setOwnership("watch", data("device", "w-1"));
        Harness.runUntil("the ticket's new owner", () -> "watch".equals(_server.sdk().handoff.getOwnership(ticket.getId()).optString("provider")));
    }

    /** A ticket sent while a provider is forced is handed off as soon as it has its id. */
    @Test
    public void handoff_ticketSentLater() throws Exception
    {
        // The provider is forced before any ticket exists, so the hand-off can only come from the
        // manager keeping the provider until the ticket gets its id.
        assertTrue(_briroto.getHandoffManager().forceHandoffProvider("ticket_handoff", data("vehicle", "car-8")));
        GTicket ticket = sendTicket();
        Harness.runUntil("the hand-off", () -> _server.sdk().handoff.getOwnership(ticket.getId()) != null);
        assertEquals("car-8", _server.sdk().handoff.getOwnership(ticket.getId()).getJSONObject("data").getString("vehicle"));
    }

    /** Only known, forceable providers are forced; nothing is disabled when none is active. */
    @Test
    public void handoff_providerRules()
    {
        GHandoffManager manager = _briroto.getHandoffManager();
        assertFalse(manager.disableHandoffProvider());
        assertFalse(manager.forceHandoffProvider("no_such_provider", data("a", "b")));
        // gogo is configured in setUp yet cannot be forced, so being known is not enough.
        assertFalse(manager.forceHandoffProvider("gogo", data("a", "b")));
        assertNull(manager.getHandoffProvider());
        // Neither event kind seen in b20 (1 after forcing, 4 after disabling) was recorded under
        // code 12.
        assertTrue(_events.find(12, 1 | 4) == null);
    }

    /** The device joins a wifi network, and Android reports the change. */
    private static void joinWifi(String ssid)
    {
        // Sets the SSID on a shadow WifiInfo and installs it as the WifiManager's connection info,
        // then broadcasts CONNECTIVITY_ACTION. The info must be in place before the broadcast, or
        // a receiver would re-read the old network.
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private int trailLength(String ticketId)
    {
        try
        {
            // A ticket with no location array counts as 0 positions. Checked exceptions become
            // AssertionError so that the method can run inside a runUntil lambda.
            JSONArray trail = _server.sdk().getTicket(ticketId).optJSONArray("location");
            return trail == null ? 0 : trail.length();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    @Test
    public void b29_inflightHandoff() throws Exception
    {
        GTicket ticket = sendTicket();
        // The flight and course are seeded before any wifi change, so whatever the provider reads
        // from the portal is already there.
        _portal.seedFlight("UA 1234", "N37502", "SFO", "UA");
        _portal.seedCourse(47.45, -122.31, 10500, 230, 0.0003, 0.0002);

        // Another network: no flight is looked for.
        joinWifi("coffeeshop");
        // Three seconds of uptime pass on another network. Zero portal polls and no code 12 event
        // under the 0xffff mask show that the SSID gates the lookup.
        long later = SystemClock.uptimeMillis() + 3000;
        Harness.runUntil("three seconds", () -> SystemClock.uptimeMillis() >= later);
        assertEquals(0, _portal.getPolls());
        assertNull(_events.find(12, 0xffff));

        // The plane's wifi: the flight is detected and its positions reach the ticket's trail.
        joinWifi("skywifi");
        // Event (12, 2) carries gogo. The hand-off is available but not yet allowed, while
        // positions already flow to the ticket's trail.
        GHandoffProvider provider = (GHandoffProvider) _events.await(12, 2).extra;
        assertEquals("gogo", provider.getProviderId());
        assertTrue(provider.isHandoffAvailable());
        assertFalse(provider.isHandoffAllowed());
        // At least two positions are required, so a single early position does not end the wait.
        Harness.runUntil("positions on the trail", () -> trailLength(ticket.getId()) >= 2);

        // The user allows the hand-off: the server records it with the flight's profile.
        provider.allowHandoff();
        Harness.runUntil("the hand-off", () -> _server.sdk().handoff.getOwnership(ticket.getId()) != null);
        JSONObject ownership = _server.sdk().handoff.getOwnership(ticket.getId());
        // The owner is recorded as gogo_inflight. The first three values given to seedFlight
        // appear as the flight number, tail number and destination code; the fourth, "UA", is not
        // checked.
        assertEquals("gogo_inflight", ownership.getString("provider"));
        assertEquals("UA 1234", ownership.getJSONObject("data").getString("airline_flight_no"));
        assertEquals("N37502", ownership.getJSONObject("data").getString("tail_number"));
        assertEquals("SFO", ownership.getJSONObject("data").getString("destination_airport_code"));
    }
}
