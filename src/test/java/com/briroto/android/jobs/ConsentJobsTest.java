/*
 * Robolectric tests of the consent manager against a local StandInServer. A grant or revoke must
 * reach the server's consent record, a record written on the server comes back through
 * syncWithServer, and sending a ticket is refused without consent. setUp only signs in and grants
 * nothing. All consent events arrive under code 28 with different flags, so the tests wait on
 * those flags to order their checks after each asynchronous step.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GConsentManager;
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

/**
 * B15: the user's consent to share, granted and revoked on the server and synced from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentJobsTest
{
    private StandInServer _server;
    private GBriroto _briroto;
    private GConsentManager _consent;
    private final Harness.Recorder _heard = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("k");
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "k");
        _consent = _briroto.getConsentManager();
        // Registered before start so the event raised at start is recorded too.
        _consent.addListener(_heard);
        _briroto.start();
        Harness.runUntil("sign-in", () -> _briroto.getAccessToken() != null);
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

    @Test
    public void b15_grantRevokeSync() throws Exception
    {
        // No consent yet: the app hears it at start, and the first sync finds none on the server.
        assertNotNull(_heard.find(28, 1));
        _heard.await(28, 32);
        assertEquals(BrirotoConstants.USER_CONSENT_NONE(), _consent.getConsentState());
        String self = _briroto.getUserManager().getSelf().getId();

        _consent.grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
        // Waiting for flag 2 makes the server read below see the granted record.
        _heard.await(28, 2);
        assertTrue(_consent.hasConsent());
        JSONObject granted = _server.sdk().consent.getConsent(self);
        assertEquals("yes", granted.getString("consent"));
        assertEquals("subject", granted.getString("type"));

        _consent.revokeConsent(0);
        // Flag 8 marks the revoke as done before the server's "no" is read.
        _heard.await(28, 8);
        assertFalse(_consent.hasConsent());
        assertEquals("no", _server.sdk().consent.getConsent(self).getString("consent"));

        // The user agrees on another of their devices; this one takes it from the server.
        _server.sdk().consent.seedConsent(self, new JSONObject().put("consent", "yes").put("type", "guardian")
            .put("partner_id", 0).put("created_time", System.currentTimeMillis()));
        // Cleared so the flag 32 wait can only be met by this sync, not by the one at start.
        _heard.clear();
        _consent.syncWithServer();
        _heard.await(28, 32);
        assertEquals(BrirotoConstants.USER_CONSENT_YES(), _consent.getConsentState());
        assertEquals("guardian", _consent.getProperties().getString("type"));
    }

    /** Sharing waits for consent: refused before it, with an unknown type, and after a revoke. */
    @Test
    public void b15_consentRequired()
    {
        GTicket ticket = BrirotoFactory.createTicket(60000, null, null);
        ticket.addInvite(BrirotoFactory.createInvite(6, "Friend", null));
        assertFalse(_briroto.sendTicket(ticket));

        // "friend" is not an accepted type, so this grant leaves hasConsent false.
        _consent.grantConsent("friend", 0);
        assertFalse(_consent.hasConsent());
        assertFalse(_briroto.sendTicket(ticket));

        _consent.grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
        _consent.revokeConsent(0);
        // The revoke must finish before sending; the ticket never gets an id because it was never
        // sent.
        _heard.await(28, 8);
        assertFalse(_briroto.sendTicket(ticket));
        assertNull(ticket.getId());
    }
}
