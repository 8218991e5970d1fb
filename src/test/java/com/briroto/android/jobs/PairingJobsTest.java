package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GC;
import com.briroto.android.api.GServerError;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.testing.Harness;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/**
 * B16: pairing a new device with the user's account through a code that the user's signed-in
 * device claims.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingJobsTest
{
    private StandInServer _server;
    private GBriroto _briroto;
    /**
     * Shared by all the helpers, so a test clears it before a wait that an earlier event could
     * otherwise satisfy.
     */
    private final Harness.Recorder _heard = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("k");
    }

    @After
    public void tearDown()
    {
        if (_briroto != null)
        {
            _briroto.stop();
        }
        _server.stop();
    }

    /** The new device shows a code; once the user's other device claims it, it signs in as that user. */
    @Test
    public void b16_pairNewDevice()
    {
        String owner = _server.sdk().seedAccount("k")[0];
        startNewDevice("k");
        // The extra of this pairing event is the code that the new device shows, and the owner's
        // claim below must use exactly that code.
        String code = (String) _heard.await(17, 4).extra;
        assertNotNull(code);
        // Lets about 300 ms of wall-clock time pass while the harness runs queued work, so a
        // premature sign-in would have had time to happen before the null check.
        shadowIdle(300);
        assertNull("signed in before the code was claimed", _briroto.getAccessToken());

        assertTrue(_server.sdk().pairing.seedClaim(owner, code));
        // The sign-in after the claim is asynchronous, so the harness runs until an access token
        // appears.
        Harness.runUntil("sign-in as the owner", () -> _briroto.getAccessToken() != null);
        assertEquals(owner, _briroto.getUserManager().getSelf().getId());
    }

    /** The user's signed-in device claims the code that a new device shows. */
    @Test
    public void b16_claimPairingCode()
    {
        startSignedIn();
        String code = _server.sdk().pairing.seedPairingCode("k");
        assertTrue(_briroto.getPairingManager().claimPairingCode(code));
        // claimPairingCode only reports that the claim was sent; the result comes back as an event
        // whose extra is the claimed code, awaited with the same type and mask that
        // assertServerError uses for a refusal.
        assertEquals(code, _heard.await(17, 1 | 2).extra);
        assertEquals(_briroto.getUserManager().getSelf().getId(), _server.sdk().pairing.getClaimer(code));
    }

    /** An unknown code and a code claimed already are refused; an unknown API key gets no code. */
    @Test
    public void b16_faults()
    {
        startSignedIn();
        // "QQQQQQ" was never seeded, so the server answers not_found.
        assertServerError("not_found", "QQQQQQ");
        String code = _server.sdk().pairing.seedPairingCode("k");
        // A second seeded account claims the code first, so this device's claim on it is refused
        // as incorrect_state.
        _server.sdk().pairing.seedClaim(_server.sdk().seedAccount("k")[0], code);
        assertServerError("incorrect_state", code);
        // The first client is stopped and logged out before the second one is created, and the
        // null field keeps tearDown from stopping it again.
        _briroto.stop();
        _briroto.logout();
        _briroto = null;

        // Drops the refusal events heard above, so the wait below can only match the new device's
        // event.
        _heard.clear();
        startNewDevice("unknown");
        // The server was never seeded with "unknown", so instead of a code the pairing event
        // carries a GServerError of access_denied, and no token follows.
        assertEquals("access_denied", ((GServerError) _heard.await(17, 8).extra).getError());
        assertNull(_briroto.getAccessToken());
    }

    private void assertServerError(String error, String code)
    {
        // Clears old events, sends the claim, then expects the answer event to hold a GServerError
        // naming both the error and, as its extra parameter, the refused code.
        _heard.clear();
        assertTrue(_briroto.getPairingManager().claimPairingCode(code));
        GServerError e = (GServerError) _heard.await(17, 1 | 2).extra;
        assertEquals(error, e.getError());
        assertEquals(code, e.getExtraParam());
    }

    private void startNewDevice(String apiKey)
    {
        // Login with a two-entry primitive of the pairing account type must succeed before start,
        // so the client asks for a code to show instead of signing in by itself.
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), apiKey);
        GPrimitive pairing = CoreFactory.createPrimitive(2);
        pairing.put("type", GC.LINKED_ACCOUNT_TYPE_PAIRING());
        assertTrue(_briroto.login(pairing));
        _briroto.start();
        _briroto.getPairingManager().addListener(_heard);
    }

    private void startSignedIn()
    {
        // Starts on key "k" without a login and waits for an access token, so this device has a
        // signed-in user who can claim codes.
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "k");
        _briroto.start();
        _briroto.getPairingManager().addListener(_heard);
        Harness.runUntil("sign-in", () -> _briroto.getAccessToken() != null);
    }

    private static void shadowIdle(long ms)
    {
        // The deadline is fixed once, before the loop, so the wait ends after ms of wall-clock
        // time whatever the harness runs in between.
        long due = System.currentTimeMillis() + ms;
        Harness.runUntil("time to pass", () -> System.currentTimeMillis() >= due);
    }
}
