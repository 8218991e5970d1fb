/*
 * Runs the sign-in life cycle and the config of a GBriroto instance against a StandInServer that
 * is seeded with the API key "key". Each test creates its instance through start. That helper
 * registers the shared recorder before calling start, so events raised during start are captured.
 * Tests then wait for or look up recorded events and compare the instance's state with what the
 * server holds. A stored sign-in and stored settings outlive an instance, so several tests restart
 * on the same application to see what carries over.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.GConfig;
import com.briroto.android.api.GServerError;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.testing.Harness;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.json.JSONObject;
import standin.StandInServer;

/** B1 (start, sign in, go active, stop, log out) and B2 (server config and local settings). */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest
{
    /**
     * Created anew in setUp and knows only the key "key", so any other key is refused at sign-in.
     */
    private StandInServer _server;
    private GBriroto _briroto;
    /**
     * Shared by every instance a test starts, so tests clear it before a restart when only the new
     * instance's events should match.
     */
    private final Harness.Recorder _events = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("key");
    }

    @After
    public void tearDown()
    {
        // Null when a test failed before start. Only the instance created last is reached here;
        // tests stop earlier instances themselves.
        if (_briroto != null)
        {
            _briroto.stop();
        }
        _server.stop();
    }

    private GBriroto start(String apiKey)
    {
        // Each call replaces _briroto, so the returned instance and the field always refer to the
        // newest one.
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), apiKey);
        _briroto.addListener(_events);
        _briroto.start();
        return _briroto;
    }

    @Test
    public void b1_startSignInActiveStopLogout() throws Exception
    {
        GBriroto briroto = start("key");
        assertNotNull(_events.find(1, 64));
        // Blocks until the sign-in event is recorded; the checks below need the token and the self
        // user.
        _events.await(1, 4);
        assertNotNull("an account was created", _events.find(1, 1));
        String token = briroto.getAccessToken();
        assertNotNull(token);
        // The self id must exist on the server as well, which shows the account was created there
        // and not only locally.
        String self = briroto.getUserManager().getSelf().getId();
        assertNotNull(_server.sdk().getUser(self));

        // setActive returns 1 while started; after stop the same call returns -1.
        assertEquals(1, briroto.setActive(true));
        _events.await(1, 16777216);
        assertTrue(briroto.isActive());

        assertFalse("logout is refused while started", briroto.logout());
        briroto.stop();
        assertNotNull(_events.find(1, 128));
        assertFalse(briroto.isStarted());
        // Stopping drops the token from the instance only: without a logout, the next start reuses
        // the stored token and no account-created event follows.
        assertNull(briroto.getAccessToken());
        assertEquals(-1, briroto.setActive(true));

        // Without logout a new start signs in with the stored token; after it, with a new account.
        _events.clear();
        start("key");
        _events.await(1, 4);
        assertNull(_events.find(1, 1));
        assertEquals(token, _briroto.getAccessToken());
        _briroto.stop();
        // logout succeeds once the instance is stopped and discards the stored sign-in, so the
        // next start creates an account with a different self id.
        assertTrue(_briroto.logout());
        _events.clear();
        start("key");
        _events.await(1, 4);
        assertNotNull(_events.find(1, 1));
        assertNotEquals(self, _briroto.getUserManager().getSelf().getId());
    }

    @Test
    public void b2_serverConfigAndLocalSettings() throws Exception
    {
        // Seeded before start, so the config fetched after sign-in carries these three values.
        _server.sdk().seedConfig(new JSONObject().put("max_ticket_duration", 7200000L).put("post_rate_period", 30000L)
            .put("max_name_length", 12L));
        GBriroto briroto = start("key");
        GConfig config = briroto.getConfig();
        _events.await(1, 4);
        // The config comes after sign-in, so the test polls for it rather than asserting straight
        // after the await.
        Harness.runUntil("the server's config", () -> config.getMaximumTicketDuration() == 7200000L);
        assertEquals(30000, config.getPostRatePeriod());
        assertEquals(12, config.getMaximumNicknameLength());

        Harness.Recorder configEvents = new Harness.Recorder();
        // A separate recorder on the config itself; each setter's event is looked up with find and
        // no wait.
        config.addListener(configEvents);
        config.allowLocationSharing(false);
        assertNotNull(configEvents.find(11, 2));
        assertFalse(config.isSharingLocation());
        config.setExpireOnArrival(0);
        assertNotNull(configEvents.find(11, 1));
        assertEquals(0, config.getExpireOnArrival());

        GPrimitive here = CoreFactory.createPrimitive(2);
        here.put("src", 3L);
        // The directions provider is a map primitive; source 3 is refused without app_id and
        // app_code, while source 4 is accepted as is.
        assertFalse("source 3 needs app_id and app_code", config.setDirectionsProvider(here));
        here.put("src", 4L);
        assertTrue(config.setDirectionsProvider(here));
        config.setDiagnosticDataEnabled(false);

        // The settings outlive the instance.
        briroto.stop();
        // A restart on the same application must restore the local settings and the last server
        // config, which is read here before any await.
        GConfig again = start("key").getConfig();
        assertEquals(0, again.getExpireOnArrival());
        assertFalse(again.isSharingLocation());
        assertFalse(again.isDiagnosticDataEnabled());
        assertEquals(4L, again.getDirectionsProvider().getLong("src"));
        assertEquals(7200000L, again.getMaximumTicketDuration());
    }

    @Test
    public void signInFaults_unknownKeyFailsAndAnExpiredTokenSignsInAgain() throws Exception
    {
        // The server refuses an API key it doesn't know: the failure comes with the server's error.
        GBriroto refused = start("other-key");
        // await returns the matching event, and its extra carries the server's error object.
        Harness.Event failed = _events.await(1, 2);
        GServerError error = (GServerError) failed.extra;
        assertEquals("access_denied", error.getError());
        assertEquals(3, error.getType());
        assertNull(refused.getAccessToken());
        refused.stop();

        // Tokens that the server gives for 61 s count as valid for 1 s (a minute is kept in hand):
        // a request made after that signs in again first, then goes out with the new token.
        _events.clear();
        // With a 61 s lifetime and a minute kept in hand the token is valid for 1 s, so the 1.5 s
        // wait below puts the next request past its end.
        _server.sdk().setTokenLifetime(61);
        GBriroto briroto = start("key");
        Harness.Event signedIn = _events.await(1, 4);
        Harness.Event created = _events.find(1, 1);
        String token = briroto.getAccessToken();
        long since = System.currentTimeMillis();
        Harness.runUntil("the token's end", () -> System.currentTimeMillis() > since + 1500);
        // Consent is granted before the ticket is sent, as in every test that sends one.
        briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
        GTicket ticket = BrirotoFactory.createTicket(10 * 60 * 1000, null, null);
        assertTrue(briroto.sendTicket(ticket));
        Harness.runUntil("the ticket created", () -> ticket.getId() != null);
        // The second sign-in is told apart from the first by identity, and no account-created
        // event other than the first may exist.
        assertNotNull("signed in again", _events.find(1, 4, e -> e != signedIn));
        assertNull("with the same account", _events.find(1, 1, e -> e != created));
        assertNotEquals(token, briroto.getAccessToken());
        assertNotNull(_server.sdk().getTicket(ticket.getId()));
    }
}
