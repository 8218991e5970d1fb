package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHandoffManager;
import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.testing.Harness;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** B20: hand-off of the ownership of the user's tickets, to a provider or one ticket at a time. */
@RunWith(RobolectricTestRunner.class)
public class HandoffJobsTest
{
    private StandInServer _server;
    private GBriroto _briroto;
    private final Harness.Recorder _events = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("k");
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "k");
        _briroto.start();
        _briroto.setActive(true);
        Harness.runUntil("sign-in", () -> _briroto.getAccessToken() != null);
        _briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
        _briroto.getHandoffManager().addListener(_events);
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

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
        GHandoffProvider provider = (GHandoffProvider) _events.await(12, 1).extra;
        assertEquals("ticket_handoff", provider.getProviderId());
        assertTrue(provider.isEnabled());
        Harness.runUntil("the hand-off", () -> _server.sdk().handoff.getOwnership(ticket.getId()) != null);
        JSONObject ownership = _server.sdk().handoff.getOwnership(ticket.getId());
        assertEquals("ticket", ownership.getString("provider"));
        assertEquals("car-7", ownership.getJSONObject("data").getString("vehicle"));

        assertTrue(manager.disableHandoffProvider());
        _events.await(12, 4);
        assertNull(manager.getHandoffProvider());

        ticket.setOwnership("watch", data("device", "w-1"));
        Harness.runUntil("the ticket's new owner", () -> "watch".equals(_server.sdk().handoff.getOwnership(ticket.getId()).optString("provider")));
    }

    /** A ticket sent while a provider is forced is handed off as soon as it has its id. */
    @Test
    public void handoff_ticketSentLater() throws Exception
    {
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
        assertFalse(manager.forceHandoffProvider("gogo", data("a", "b")));
        assertNull(manager.getHandoffProvider());
        assertTrue(_events.find(12, 1 | 4) == null);
    }
}
