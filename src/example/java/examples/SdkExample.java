/*
 * Runs the SDK's own sign-in and ticket flow against a StandInServer. The seeded key and the
 * server's SDK host create the instance, and start plus setActive(true) begin work while the test
 * waits for an access token. It then grants consent and sends a ticket with one invite. Last, it
 * waits until the ticket has an id and the invite has a code.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/**
 * An app's use of the SDK: it signs in on its own against the stand-in server, shares its location
 * in a ticket with one link invite, and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample
{
    @Test
    public void run() throws Exception
    {
        StandInServer server = new StandInServer(true);
        server.sdk().seedApiKey("example-key");

        // The key is the one seeded just above.
        GBriroto briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), server.getSdkHost(), "example-key");
        briroto.addListener(new GEventListener()
        {
            @Override
            public void eventsOccurred(GBriroto source, int type, int code, Object extra)
            {
                System.out.println("event (" + type + ", " + code + ")");
            }
        });
        briroto.start();
        briroto.setActive(true);
        // A non-null token is the only sign-in signal this test checks.
        runLooperUntil(() -> briroto.getAccessToken() != null);
        System.out.println("signed in, token " + briroto.getAccessToken());

        // The user agrees to share their location.
        briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
        // 15 * 60 * 1000 is 900000, well within int range before it widens to the long parameter.
        GTicket ticket = BrirotoFactory.createTicket(15 * 60 * 1000, "On my way", BrirotoFactory.createPlace(47.6205, -122.3493, "Space Needle"));
        GInvite invite = BrirotoFactory.createInvite(6, "Friend", null);
        // The invite is added before sendTicket, so it is part of the ticket when sent.
        ticket.addInvite(invite);
        System.out.println("sending: " + briroto.sendTicket(ticket));
        // Both values are checked, since each stays null until set.
        runLooperUntil(() -> ticket.getId() != null && invite.getCode() != null);
        System.out.println("ticket " + ticket.getId() + ", invite " + invite.getCode() + " " + invite.getUrl());

        briroto.stop();
        server.stop();
    }

    private static void runLooperUntil(BooleanSupplier done) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }
}
