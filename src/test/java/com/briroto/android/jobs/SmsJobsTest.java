/*
 * Tests invites sent as SMS from the device and invite links found in incoming SMS. Robolectric's
 * SmsManager shadow records outgoing messages, and SmsNetwork delivers incoming ones. setUp
 * installs the SMS service, clears the shadow's last sent message and registers a provider for the
 * sms store. It then starts a signed-in instance with SMS scraping on and consent granted;
 * tearDown stops the instance and the server and removes the service. Outgoing tests pick a send
 * mode, read back the shadow's message and fire its sent intent to play the radio's answer. They
 * then compare the invite's state with the status the server holds.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTextMessage;
import com.briroto.testing.DeviceProvider;
import com.briroto.testing.Harness;
import com.briroto.testing.SmsNetwork;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import standin.StandInServer;

/** B23: invites sent by SMS from the device, and invite codes found in incoming SMS. */
@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest
{
    private StandInServer _server;
    private GBriroto _briroto;
    /**
     * Provider registered for the "sms" authority; the first test queries its sent box to see that
     * the device stored the message it sent.
     */
    private DeviceProvider _smsStore;
    private final Harness.Recorder _events = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        SmsNetwork.installService();
        // Cleared so that the sentSms() checks only see messages sent in this test.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        _smsStore = DeviceProvider.register("sms");
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("key");
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "key");
        _briroto.addListener(_events);
        // Scraping is switched on before start; the incoming-SMS tests depend on it.
        _briroto.enableSmsScraping(true);
        _briroto.start();
        // Sign-in must finish before consent is granted and tickets are sent.
        _events.await(1, 4);
        _briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
        SmsNetwork.removeService();
    }

    /** Shares a ticket with one SMS invite and waits until its code is made. */
    private GInvite shareBySms(Harness.Recorder ticketEvents)
    {
        GTicket ticket = BrirotoFactory.createTicket(15 * 60 * 1000, "On my way", null);
        // The number is given with spaces; the device is expected to send to the digits-only form
        // +15555550123.
        GInvite sms = BrirotoFactory.createInvite(3, "Bob", "+1 555 555 0123");
        ticket.addInvite(sms);
        ticket.addListener(ticketEvents);
        assertTrue(_briroto.sendTicket(ticket));
        // Waits for the server-made code, which is the point at which the invite's text and URL
        // can be checked.
        Harness.runUntil("the invite's code", () -> sms.getCode() != null);
        return sms;
    }

    /** The invite's status as the server has it. */
    private String status(GInvite invite)
    {
        try
        {
            // optString does not throw when the status is missing, so a runUntil polling this
            // helper keeps waiting instead of failing.
            return _server.sdk().getInvite(invite.getCode()).optString("status");
        }
        catch (Exception e)
        {
            // Checked exceptions become AssertionError so the helper can be called from runUntil
            // lambdas.
            throw new AssertionError(e);
        }
    }

    /** The SMS that the device has sent, as Robolectric's SmsManager recorded it. */
    private static ShadowSmsManager.TextMultipartParams sentSms()
    {
        // Null until the device has sent a multipart SMS; callers join its parts to compare them
        // with the invite text.
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    @Test
    public void b23_inviteSentBySmsFromTheDevice() throws Exception
    {
        // In mode 2 the device sends the SMS itself; mode 1, used later, leaves the sending to the
        // server.
        _briroto.setSmsSendMode(2);
        assertEquals(2, _briroto.getSmsSendMode());
        Harness.Recorder ticketEvents = new Harness.Recorder();
        GInvite sms = shareBySms(ticketEvents);
        Harness.runUntil("the SMS", () -> sentSms() != null);
        assertEquals("+15555550123", sentSms().getDestinationAddress());
        // The message may be split into parts, so they are joined before comparing with the
        // invite's full text.
        assertEquals(sms.getText(), String.join("", sentSms().getParts()));
        assertTrue(sms.getText().contains(sms.getUrl()));

        // The radio reports the message sent.
        sentSms().getSentIntents().get(0).send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        // Firing the sent intent with RESULT_OK stands for the radio's report; the invite's event
        // and its new state must follow.
        ticketEvents.await(4, 0x2000);
        assertEquals(4, sms.getState());
        // The result reaches the server after the local event, so the status is polled.
        Harness.runUntil("the server told", () -> "sent".equals(status(sms)));
        Cursor sentBox = _smsStore.query(Uri.parse("content://sms/sent"), new String[] { "address", "body" }, null, null, null);
        assertTrue(sentBox.moveToFirst());
        assertEquals("+15555550123", sentBox.getString(0));
        assertEquals(sms.getText(), sentBox.getString(1));
        System.out.println("B23 sent by SMS: " + sentSms().getDestinationAddress() + " \"" + sms.getText() + "\", server status " + status(sms));
    }

    @Test
    public void b23_sendModesAndFailures() throws Exception
    {
        // The radio is off: the send fails and the server is told so.
        _briroto.setSmsSendMode(2);
        Harness.Recorder failed = new Harness.Recorder();
        GInvite sms = shareBySms(failed);
        Harness.runUntil("the SMS", () -> sentSms() != null);
        // RESULT_ERROR_RADIO_OFF as the intent's result makes the send fail: the invite's state
        // becomes 8 and the server's status "failed".
        sentSms().getSentIntents().get(0).send(RuntimeEnvironment.getApplication(), SmsManager.RESULT_ERROR_RADIO_OFF, null);
        failed.await(4, 0x10000);
        assertEquals(8, sms.getState());
        Harness.runUntil("the server told", () -> "failed".equals(status(sms)));

        // Without the permission to send SMS: in mode 2 the code is made but not delivered; in
        // mode 1 the server sends it.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        // The shadow was cleared just before, so sentSms() stays null unless the device sends
        // again.
        Harness.revokePermissions(Manifest.permission.SEND_SMS);
        assertEquals(2, _briroto.canDeviceSendSms());
        Harness.Recorder unavailable = new Harness.Recorder();
        shareBySms(unavailable);
        // With the permission gone, mode 2 still makes the code but raises a different event from
        // a sent SMS.
        unavailable.await(4, 0x1000);
        _briroto.setSmsSendMode(1);
        Harness.Recorder byServer = new Harness.Recorder();
        GInvite sent = shareBySms(byServer);
        // In mode 1 the server has already sent the SMS when the event arrives, and the device's
        // shadow still holds no message.
        byServer.await(4, 0x2000);
        assertEquals("sent", status(sent));
        assertNull(sentSms());
    }

    @Test
    public void b23_inviteCodeFoundInIncomingSms() throws Exception
    {
        // seedAccount returns an array whose first element is the other user's id, which is
        // compared with the shared ticket's user below.
        String[] other = _server.sdk().seedAccount("key");
        String code = _server.sdk().seedInvite(_server.sdk().seedTicket(other[0], 15 * 60 * 1000), "sms");
        String url = _server.sdk().getInvite(code).getString("url");
        // Links are recognised once the server's config has named its invite hosts.
        GBrirotoPrivate engine = (GBrirotoPrivate) _briroto;
        // Links are only recognised once the config names the server's host, so an SMS delivered
        // before this wait could be missed.
        Harness.runUntil("the server's invite hosts", () -> engine.getConfigPrivate().isServerSupported(_server.getSdkHost()));
        Harness.Recorder messages = new Harness.Recorder();
        engine.getMessageCenter().addListener(messages);

        SmsNetwork.deliver("+15555550199", "Bob shares: " + url);
        // The message center reports the raw SMS first, and the event's extra is the GTextMessage.
        GTextMessage text = (GTextMessage) messages.await(65543, 1).extra;
        assertEquals("+15555550199", text.getAddress());
        assertTrue(text.isReceived());
        // Found invites arrive as an array; each element is an event sink that later reports its
        // decoded code.
        GArray<?> found = (GArray<?>) _events.await(65538, 1).extra;
        assertEquals(1, found.length());
        Harness.Recorder decoded = new Harness.Recorder();
        ((GEventSink) found.at(0)).addListener(decoded);
        assertEquals(code, decoded.await(2, 1).extra);
        // The shared ticket arrives as a GUserTicket of the other user, carrying the SMS sender as
        // the invite's address.
        GUserTicket shared = (GUserTicket) _events.await(1, 1048576).extra;
        assertEquals(other[0], shared.getUser().getId());
        // The sender of the SMS is who the invite came through.
        assertEquals("+15555550199", shared.getInvite().getAddress());
        System.out.println("B23 found in SMS: invite " + code + " of user " + shared.getUser().getId() + ", ticket "
            + shared.getTicket().getId() + ", through " + shared.getInvite().getAddress());
    }

    @Test
    public void b23_incomingSms_unknownHostOrNoPermission()
    {
        GBrirotoPrivate engine = (GBrirotoPrivate) _briroto;
        Harness.runUntil("the server's invite hosts", () -> engine.getConfigPrivate().isServerSupported(_server.getSdkHost()));
        Harness.Recorder messages = new Harness.Recorder();
        engine.getMessageCenter().addListener(messages);

        // A link of another host is reported as a message, but nothing is decoded.
        SmsNetwork.deliver("+15555550199", "See https://elsewhere.example/ABCDEFGHJK");
        // A link to an unknown host still produces a message event, but never a found-invites
        // event.
        messages.await(65543, 1);
        assertNull(_events.find(65538, 1));

        // The user has taken back the permission to read SMS: nothing is read.
        messages.clear();
        Harness.revokePermissions(Manifest.permission.READ_SMS);
        SmsNetwork.deliver("+15555550199", "Hello");
        // Idling the main looper lets any delivery finish before the test checks that no message
        // event was recorded, since a wait cannot prove an absence.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(messages.find(65543, 1));
    }
}
