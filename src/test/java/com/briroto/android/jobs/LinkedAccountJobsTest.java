/*
 * Checks the linked accounts of the signed-in user against the server. Accounts seeded on the
 * server reach the manager, a refresh push drops an unlinked one, and confirmAccount sends an
 * account's properties before sign-in. setUp creates the engine without starting it, because
 * confirmAccount is refused once the engine has started; tests that need a user call signIn
 * themselves. Confirmation results arrive as events on the sink that confirmAccount returns.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GLinkedAccountsManager;
import com.briroto.android.api.GServerError;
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

/** B17: the accounts of other services linked to the user's, and confirming an account before sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LinkedAccountJobsTest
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
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

    /**
     * Starts the engine, makes it active and waits for the access token, then returns the user's
     * id, which the server uses to key seeded linked accounts.
     */
    private String signIn()
    {
        _briroto.start();
        _briroto.setActive(true);
        Harness.runUntil("sign-in", () -> _briroto.getAccessToken() != null);
        return _briroto.getUserManager().getSelf().getId();
    }

    @Test
    public void b17_linkedAccounts() throws Exception
    {
        String self = signIn();
        _server.sdk().linkedAccounts.seedLinkedAccount(self, "twitter", new JSONObject().put("id", "tw-1").put("name", "@walker"));

        GLinkedAccountsManager manager = _briroto.getLinkedAccountsManager();
        // The manager learns of the seeded account asynchronously, so wait until exactly one
        // account is listed.
        Harness.runUntil("the linked accounts", () -> manager.getAccounts().length() == 1);
        assertEquals("@walker", manager.getAccountProperty("twitter", "name").getString());
        // The two invites differ in their first argument and in the leading @ of the handle; only
        // the first can be sent with the twitter account linked.
        assertTrue(manager.canSend(BrirotoFactory.createInvite(4, "Friend", "@friend")));
        assertFalse(manager.canSend(BrirotoFactory.createInvite(5, "Friend", "friend")));
    }

    @Test
    public void b17_confirmAccount() throws Exception
    {
        GPrimitive properties = CoreFactory.createPrimitive(2);
        properties.put("type", "twitter");
        properties.put("oauth_token", "ot-1");
        // This is called before start(), and the properties' type matches the account type, so a
        // sink is returned.
        GEventSink sink = _briroto.confirmAccount("twitter", properties);
        sink.addListener(_events);
        // Event (20, 1) hands back the very properties that were sent. The server keeps the
        // confirmation with its type and with the properties as the payload.
        assertEquals(properties, _events.await(20, 1).extra);
        JSONObject confirmation = _server.sdk().linkedAccounts.getConfirmations().get(0);
        assertEquals("twitter", confirmation.getString("type"));
        assertEquals("ot-1", confirmation.getJSONObject("payload").getString("oauth_token"));
    }

    /** An account that the user unlinks elsewhere goes when the server asks for a refresh by push. */
    @Test
    public void linked_unlinkedOnRefresh() throws Exception
    {
        String self = signIn();
        _server.sdk().linkedAccounts.seedLinkedAccount(self, "evernote", new JSONObject().put("id", "en-1"));
        GLinkedAccountsManager manager = _briroto.getLinkedAccountsManager();
        Harness.runUntil("the linked accounts", () -> manager.getAccounts().length() == 1);

        // Seeding null removes the account on the server only; the client keeps it until the push
        // below asks for a linked_accounts refresh.
        _server.sdk().linkedAccounts.seedLinkedAccount(self, "evernote", null);
        _briroto.handleRemoteNotification("{\"type\":\"n_refresh\",\"flags\":\"linked_accounts\"}");
        Harness.runUntil("the unlinking", () -> manager.getAccounts().length() == 0);
        assertNull(manager.getAccountProperty("evernote", "id"));
        // With evernote gone, an invite of type 10 with no handle can no longer be sent.
        assertFalse(manager.canSend(BrirotoFactory.createInvite(10, "Notes", null)));
    }

    /**
     * A confirmation is refused when its properties name another type or once the SDK has started;
     * one that the server rejects comes back as a failure with the server's error.
     */
    @Test
    public void confirm_refusals() throws Exception
    {
        GPrimitive properties = CoreFactory.createPrimitive(2);
        properties.put("type", "facebook");
        // A properties type of "facebook" against the account type "twitter" is refused at once:
        // null comes back and there is no sink.
        assertNull(_briroto.confirmAccount("twitter", properties));

        // The type matches but there is no token, so the server rejects it. Failure event (20, 2)
        // carries a GServerError of type 2 with "invalid_argument" and the original properties as
        // its extra param, and no confirmation is stored.
        GEventSink sink = _briroto.confirmAccount("facebook", properties);
        sink.addListener(_events);
        GServerError error = (GServerError) _events.await(20, 2).extra;
        assertEquals(2, error.getType());
        assertEquals("invalid_argument", error.getError());
        assertEquals(properties, error.getExtraParam());
        assertTrue(_server.sdk().linkedAccounts.getConfirmations().isEmpty());

        // After sign-in the same call is refused, even though the properties now hold a token.
        signIn();
        properties.put("token", "fb-1");
        assertNull(_briroto.confirmAccount("facebook", properties));
    }
}
