/*
 * Tests registering the device's push token and handling remote notification payloads. setUp
 * starts and activates the client and waits for sign-in. It then attaches _push to the
 * notification center through GBrirotoPrivate, and keeps the user's own id for checks on the
 * server. A token is checked on the client with hasValidDeviceToken, and on the server under the
 * user's "devices" object keyed by provider name. Payloads are JSON strings passed to
 * handleRemoteNotification, and their effects show up as notification center events of type 65542
 * and as client events of types 65538 and 1.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserMessage;
import com.briroto.testing.Harness;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** B19: the device's push token registered with the server, and remote notifications handled. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest
{
    private StandInServer _server;
    private GBriroto _briroto;
    /**
     * The user's own id, read once after sign-in.
     */
    private String _self;
    private final Harness.Recorder _events = new Harness.Recorder();
    /** What the notification center raises (65542, …), where the fleet layer listens too. */
    private final Harness.Recorder _push = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("k");
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "k");
        _briroto.addListener(_events);
        _briroto.start();
        _briroto.setActive(true);
        Harness.runUntil("sign-in", () -> _briroto.getAccessToken() != null);
        ((GBrirotoPrivate) _briroto).getNotificationCenter().addListener(_push);
        _self = _briroto.getUserManager().getSelf().getId();
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

    @Test
    public void b19_registerTokenAndHandleNotification() throws Exception
    {
        _briroto.registerDeviceToken("google", "fcm-token-1");
        // The client confirms the registration with event (65538, 512), whose extra is the token;
        // by then the server holds the token under "google".
        assertEquals("fcm-token-1", _events.await(65538, 512).extra);
        assertTrue(_briroto.hasValidDeviceToken("google"));
        assertEquals("fcm-token-1", _server.sdk().getUser(_self).getJSONObject("devices").getString("google"));

        // The echo payload's data is first raised on the notification center, then sent back to
        // the server, which records it among its echoes.
        _briroto.handleRemoteNotification("{\"type\":\"n_echo\",\"data\":\"e17\"}");
        assertEquals("e17", _push.await(65542, 32).extra);
        Harness.runUntil("the echo", () -> _server.sdk().getEchoes().contains("e17"));

        String other = _server.sdk().seedAccount("k")[0];
        // Another account gets a ticket of one hour (3600000 ms) and an invite to it, and the
        // payload carries that invite's code.
        String code = _server.sdk().seedInvite(_server.sdk().seedTicket(other, 3600000), "app");
        _briroto.handleRemoteNotification("{\"type\":\"n_invite\",\"code\":\"" + code + "\"}");
        assertEquals(code, _push.await(65542, 1).extra);
        // Waits for client event (1, 1048576) before checking that the server lists this user
        // among the invite's viewers.
        _events.await(1, 1048576);
        assertTrue(_server.sdk().getInvite(code).getJSONObject("viewers").has(_self));
    }

    /** Unregistering forgets the token, so that registering the same token again reaches the server. */
    @Test
    public void push_unregisterThenRegisterAgain() throws Exception
    {
        _briroto.registerDeviceToken("google", "fcm-token-2");
        _events.await(65538, 512);
        _briroto.unregisterDeviceToken("google");
        // The client confirms unregistering with code 1024, after which the token is gone from
        // both the client and the server.
        _events.await(65538, 1024);
        assertFalse(_briroto.hasValidDeviceToken("google"));
        assertFalse(_server.sdk().getUser(_self).getJSONObject("devices").has("google"));

        // Without clearing, the first registration's recorded 512 event would satisfy the wait
        // below at once.
        _events.clear();
        _briroto.registerDeviceToken("google", "fcm-token-2");
        _events.await(65538, 512);
        assertEquals("fcm-token-2", _server.sdk().getUser(_self).getJSONObject("devices").getString("google"));
    }

    /**
     * The payloads' rules: a data value needs its time and reaches the app as a message of its
     * user; refresh flags that only act at once raise nothing; echo data comes back to the server
     * as it was sent.
     */
    @Test
    public void push_payloads() throws Exception
    {
        String other = _server.sdk().seedAccount("k")[0];
        // This data value has no "t" field, so the center raises nothing. The next one, with
        // "t":5, reaches the app as a GUserMessage from the other user carrying "hi", and only
        // then does code 8 appear.
        _briroto.handleRemoteNotification("{\"type\":\"n_data_value\",\"id\":\"" + other + "\",\"data\":{\"pid\":7,\"n\":\"msg\",\"v\":\"hi\"}}");
        assertNull(_push.find(65542, 8));
        _briroto.handleRemoteNotification("{\"type\":\"n_data_value\",\"id\":\"" + other + "\",\"data\":{\"t\":5,\"pid\":7,\"n\":\"msg\",\"v\":\"hi\"}}");
        GUserMessage message = (GUserMessage) _events.await(65538, 4096).extra;
        assertEquals(other, message.getUser().getId());
        assertEquals("hi", message.getMessage().getValue().getString());
        assertTrue(_push.find(65542, 8) != null);

        // A refresh of "pois" alone raises no code 16, but "user,linked_accounts" raises it with
        // the extra 5L.
        _briroto.handleRemoteNotification("{\"type\":\"n_refresh\",\"flags\":\"pois\"}");
        assertNull(_push.find(65542, 16));
        _briroto.handleRemoteNotification("{\"type\":\"n_refresh\",\"flags\":\"user,linked_accounts\"}");
        assertEquals(5L, _push.await(65542, 16).extra);

        // JSONObject escapes the payload as JSON requires, and the server has to record "a+b/c=&d
        // e" exactly, with its plus, slash, equals, ampersand and space.
        _briroto.handleRemoteNotification(new JSONObject().put("type", "n_echo").put("data", "a+b/c=&d e").toString());
        Harness.runUntil("the echo", () -> _server.sdk().getEchoes().contains("a+b/c=&d e"));
    }
}
