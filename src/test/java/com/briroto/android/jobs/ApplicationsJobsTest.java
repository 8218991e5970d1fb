/*
 * Runs the applications manager against a server the test starts itself. setUp seeds the API key,
 * starts the SDK with the applications manager enabled, waits for start and grants consent. Each
 * test then sends a ticket carrying one invite and checks the invite's state, the server's record
 * and the manager's events. tearDown stops the SDK before the server it talks to.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GApplication;
import com.briroto.android.api.GApplicationsManager;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.testing.Harness;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** B24: the applications that invites can be sent through. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsJobsTest
{
    private StandInServer _server;
    private GBriroto _briroto;
    private GApplicationsManager _apps;
    /**
     * JUnit builds a new instance for each test, so this recorder starts empty every time; it
     * collects the applications manager's events.
     */
    private final Harness.Recorder _appEvents = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("key");
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "key");
        Harness.Recorder events = new Harness.Recorder();
        // The listener goes on before start, so the event awaited after start cannot be missed.
        _briroto.addListener(events);
        _briroto.enableApplicationsManager(true);
        _briroto.start();
        // Blocks until event type 1 with code 4 is seen, before anything touches the managers.
        events.await(1, 4);
        _briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
        _apps = _briroto.getApplicationsManager();
        _apps.addListener(_appEvents);
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

    /** Sends a ticket with the invite and waits for the invite's outcome on the ticket. */
    private Harness.Recorder share(GInvite invite, int outcome)
    {
        // 15 * 60 * 1000 is 900,000, passed as the ticket's first argument.
        GTicket ticket = BrirotoFactory.createTicket(15 * 60 * 1000, "On my way", null);
        assertTrue(ticket.addInvite(invite));
        Harness.Recorder ticketEvents = new Harness.Recorder();
        // The ticket listener goes on before sending, so the outcome event is recorded however
        // soon it comes.
        ticket.addListener(ticketEvents);
        assertTrue(_briroto.sendTicket(ticket));
        // Waits for event type 4 carrying the outcome code the caller expects; the recorder is
        // returned for further checks.
        ticketEvents.await(4, outcome);
        return ticketEvents;
    }

    /** The invite's status as the server has it. */
    private String status(GInvite invite)
    {
        try
        {
            return _server.sdk().getInvite(invite.getCode()).optString("status");
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    @Test
    public void b24_inviteSentThroughAnApplication() throws Exception
    {
        GArray<GApplication> apps = _apps.getApplications();
        // The manager must report exactly one application.
        assertEquals(1, apps.length());
        GApplication app = apps.at(0);
        assertEquals("messagext", app.getId());
        assertEquals("iMessage App Extension", app.getName());
        // Nothing on Android installs it: it names neither a package nor a scheme.
        assertFalse(_apps.isInstalled(app));
        assertFalse(_apps.install(app));

        GInvite invite = app.createInvite();
        assertEquals(11, invite.getType());
        share(invite, 0x2000);
        // The applications manager must then report event (14, 8), with the very application
        // object taken from the list as its extra.
        assertSame(app, _appEvents.await(14, 8).extra);
        assertEquals(4, invite.getState());
        assertEquals("app", _server.sdk().getInvite(invite.getCode()).getString("type"));
        System.out.println("B24 apps [" + app.getId() + " \"" + app.getName() + "\"], invite " + invite.getCode() + " sent through it: (14, 8), state " + invite.getState());
    }

    @Test
    public void b24_anApplicationNotInTheCatalogue_cannotSend() throws Exception
    {
        GInvite invite = BrirotoFactory.createInvite(11, "whatsapp", "Dan", null);
        // A type 11 invite that names an application outside the list is refused by canSend, yet
        // it is still added to a ticket and sent.
        assertFalse(_apps.canSend(invite));
        share(invite, 0x10000);
        assertEquals(8, invite.getState());
        // The server's status is polled until it reads failed, rather than read once.
        Harness.runUntil("the server told", () -> "failed".equals(status(invite)));
        // No (14, 8) event is recorded for the refused application.
        assertEquals(null, _appEvents.find(14, 8));
    }
}
