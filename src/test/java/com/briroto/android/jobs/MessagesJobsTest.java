/*
 * Checks the messages manager and the message center, both reached through GBrirotoPrivate. setUp
 * registers a device SMS inbox before the engine starts with SMS scraping on. start() is reused to
 * restart the engine in the middle of a test, which is how the tests show that messages persist.
 * Each restart needs the previous engine stopped first.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GMessageCenter;
import com.briroto.android.lib.GMessagesManager;
import com.briroto.android.lib.GTextMessage;
import com.briroto.testing.DeviceProvider;
import com.briroto.testing.Harness;
import com.briroto.testing.SmsNetwork;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** B25: the messages the user has written, kept from run to run; the text messages of the message center. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest
{
    /**
     * One hour in milliseconds (3600 * 1000).
     */
    private static final long HOUR = 3600000;

    private StandInServer _server;
    private GBriroto _briroto;
    private long _recentSms;

    @Before
    public void setUp() throws Exception
    {
        // The device's inbox: a text of an hour ago, and one older than the 52 hours looked back.
        _recentSms = System.currentTimeMillis() - HOUR;
        // The old text is 60 hours back, past the 52-hour lookback, and the recent one is 1 hour
        // back. _recentSms keeps the recent text's date for the check in the second test.
        DeviceProvider.register("sms")
            .add("inbox", "address", "+15555550177", "date", System.currentTimeMillis() - 60 * HOUR, "body", "Old news")
            .add("inbox", "address", "+15555550188", "date", _recentSms, "body", "See you at noon");
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("key");
        _briroto = start();
    }

    /**
     * Builds an engine with scraping turned on before start, and returns only after its own
     * recorder has seen event (1, 4).
     */
    private GBriroto start()
    {
        GBriroto briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "key");
        Harness.Recorder events = new Harness.Recorder();
        briroto.addListener(events);
        briroto.enableSmsScraping(true);
        briroto.start();
        events.await(1, 4);
        return briroto;
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

    private static GMessagesManager messagesOf(GBriroto briroto)
    {
        return ((GBrirotoPrivate) briroto).getMessagesManager();
    }

    private static List<String> list(GArray<String> messages)
    {
        List<String> list = new ArrayList<String>();
        // Copies the texts in the array's own order, index 0 first.
        messages.forEach(list::add);
        return list;
    }

    @Test
    public void b25_messagesKept_andTextMessagesReported()
    {
        GMessageCenter center = ((GBrirotoPrivate) _briroto).getMessageCenter();
        Harness.Recorder heard = new Harness.Recorder();
        center.addListener(heard);
        SmsNetwork.deliver("+15555550199", "Call me when you land");
        // The delivered text comes back as the extra of event (65543, 1) on the center's own
        // recorder.
        GTextMessage text = (GTextMessage) heard.await(65543, 1).extra;
        assertTrue(text.isReceived());
        assertEquals("+15555550199", text.getAddress());
        assertEquals("Call me when you land", text.getText());

        GMessagesManager messages = messagesOf(_briroto);
        messages.addMessage("On my way");
        messages.addMessage("Running late");
        messages.addMessage("On my way");
        // The order is newest first, and a repeat moves to the front instead of being added twice.
        // "On my way" gives [O]; "Running late" gives [R, O]; "On my way" again gives [O, R].
        assertEquals(Arrays.asList("On my way", "Running late"), list(messages.getMessages()));
        // Index 1 is "Running late", so "On my way" stays and "Almost there" goes in front of it.
        messages.removeMessage(1);
        messages.addMessage("Almost there");
        assertFalse(messages.hasMessage("Running late"));
        _briroto.stop();

        // The next run of the app reads them back.
        _briroto = start();
        // A new engine on the same application reads the kept list back in the same order.
        assertEquals(Arrays.asList("Almost there", "On my way"), list(messagesOf(_briroto).getMessages()));
        System.out.println("B25 text (65543, 1) from " + text.getAddress() + ": " + text.getText() + "; messages kept " + list(messagesOf(_briroto).getMessages()));
    }

    @Test
    public void b25_rules_inboxLookback_emptyAndOutOfRange_atMost128Kept()
    {
        // At start the inbox was read back 52 hours at most; the last text read is remembered.
        GBrirotoPrivate engine = (GBrirotoPrivate) _briroto;
        // g.smsTs holds the date of the newest inbox text read, the one an hour back, and not that
        // of the 60-hour-old text.
        assertEquals(_recentSms, engine.getConfigPrivate().getContents().getLong("g.smsTs"));

        GMessagesManager messages = messagesOf(_briroto);
        // An empty text is not stored, and removing index 5 of an empty list changes nothing, so
        // the list stays at 0.
        messages.addMessage("");
        messages.removeMessage(5);
        assertEquals(0, messages.getMessages().length());
        for (int i = 0; i < 130; ++i)
        {
            messages.addMessage("message " + i);
        }
        _briroto.stop();
        _briroto = start();
        GArray<String> kept = messagesOf(_briroto).getMessages();
        // 130 texts are added and 128 kept. They are newest first, with "message 129" at index 0,
        // so the two oldest (0 and 1) are dropped.
        assertEquals(128, kept.length());
        assertEquals("message 129", kept.at(0));
    }
}
