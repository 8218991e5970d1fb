package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GTicket;
import com.briroto.android.hal.BrirotoService;
import com.briroto.testing.Harness;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import standin.StandInServer;

/**
 * B27: the SDK's service, started with the SDK, and the notifications it posts: an invite received,
 * the time left of the user's sharing, a low battery, the arrival at the destination.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest
{
    /**
     * The ticket's destination; moveTo(LAT, LNG) places the device exactly there, which counts as
     * arrival.
     */
    private static final double LAT = 47.6205;
    private static final double LNG = -122.3493;

    private final Application _app = RuntimeEnvironment.getApplication();
    private final Harness.Recorder _events = new Harness.Recorder();
    private StandInServer _server;
    private GBriroto _briroto;
    /**
     * Held so that tearDown can destroy the service; a test that destroys it itself sets this to
     * null.
     */
    private ServiceController<BrirotoService> _service;

    @Before
    public void setUp() throws Exception
    {
        // A device without GPS: the SDK computes the proximity of destinations itself.
        shadowOf(locationManager()).removeProvider(LocationManager.GPS_PROVIDER);
        // The network provider is enabled so that the fixes from moveTo are delivered.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("k");
        _briroto = BrirotoFactory.createBriroto(_app, _server.getSdkHost(), "k");
        _briroto.addListener(_events);
    }

    @After
    public void tearDown()
    {
        if (_service != null)
        {
            _service.destroy();
        }
        _briroto.stop();
        _server.stop();
    }

    private LocationManager locationManager()
    {
        return (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts the SDK and, as Android does with the service it asked for, the service. */
    private void start()
    {
        _briroto.start();
        _briroto.setActive(true);
        Harness.runUntil("sign-in", () -> _briroto.getAccessToken() != null);
        // The SDK's start asked Android for a service, and getNextStartedService returns that
        // intent; its class is checked before the service is built from it.
        Intent started = shadowOf(_app).getNextStartedService();
        assertEquals(BrirotoService.class.getName(), started.getComponent().getClassName());
        // The service is created, then given one start command with flags 0 and start id 1.
        _service = Robolectric.buildService(BrirotoService.class, started).create().startCommand(0, 1);
    }

    private GTicket share()
    {
        _briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
        // 15 * 60 * 1000 = 900000 ms, a 15-minute ticket, which is why the notification patterns
        // expect 14:xx or 15:xx remaining.
        GTicket ticket = BrirotoFactory.createTicket(15 * 60 * 1000, "On my way", BrirotoFactory.createPlace(LAT, LNG, "Space Needle"));
        assertTrue(_briroto.sendTicket(ticket));
        // The ticket's id arrives asynchronously, once the server has accepted it.
        Harness.runUntil("ticket", () -> ticket.getId() != null);
        return ticket;
    }

    private void moveTo(double lat, double lng)
    {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The fix is stamped with the current time and an accuracy of 10 m.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
    }

    private void battery(int level, boolean plugged)
    {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        // With a scale of 100 the level reads as a percentage, so battery(10, false) means 10%.
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        // A sticky broadcast stays available to receivers that register later, not only to those
        // registered now.
        _app.sendStickyBroadcast(battery);
    }

    /** The posted notifications, as "title / text". */
    private List<String> notifications()
    {
        List<String> texts = new ArrayList<String>();
        NotificationManager nm = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
        {
            // Title and text are read from the extras, and a missing one appears as "null" in the
            // joined string.
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    private String find(String pattern)
    {
        for (String text : notifications())
        {
            // String.matches needs the whole "title / text" to match the pattern, not just part of
            // it.
            if (text.matches(pattern))
            {
                return text;
            }
        }
        return null;
    }

    private String await(String pattern)
    {
        // The failure message lists the notifications posted when the wait began; the match is
        // then read again to return it.
        Harness.runUntil("notification " + pattern + " among " + notifications(), () -> find(pattern) != null);
        return find(pattern);
    }

    @Test
    public void b27_serviceAndNotifications() throws Exception
    {
        // The SDK expires a ticket on arrival (its default).
        assertEquals(1, _briroto.getConfig().getExpireOnArrival());
        start();

        // A friend's invite arrives through push.
        String[] friend = _server.sdk().seedAccount("k");
        _server.sdk().seedNickname(friend[0], "Ann");
        String code = _server.sdk().seedInvite(_server.sdk().seedTicket(friend[0], 600000), "app");
        _briroto.handleRemoteNotification(new JSONObject().put("type", "n_invite").put("code", code).toString());
        // The title is the friend's nickname, seeded as "Ann" above.
        await("Ann / Briroto received");

        // The user shares, and the app goes to the background: the time left shows.
        GTicket ticket = share();
        _briroto.setActive(false);
        // "1[45]:\\d\\d" accepts 14:xx or 15:xx of the 15-minute ticket, 14:37 for example;
        // "Viewed by 0 of 0" since the ticket has no viewers.
        await("1[45]:\\d\\d remaining / Viewed by 0 of 0");

        // The battery runs low, and is charged again.
        battery(10, false);
        // At 10% and unplugged the text becomes "Low battery", and at 80% it goes back to the
        // viewers line.
        await("1[45]:\\d\\d remaining / Low battery");
        battery(80, false);
        await("1[45]:\\d\\d remaining / Viewed by 0 of 0");

        // The user arrives; the notification is there until the ticket has expired.
        List<String> atArrival = new ArrayList<String>();
        // Captures the notifications at the moment of the arrival event (type 1, bit 0x80000),
        // before the ticket expires and takes the arrival notification away.
        _briroto.addListener(new GEventListener()
        {
            @Override
            public void eventsOccurred(GBriroto source, int type, int code, Object extra)
            {
                if (1 == type && 0 != (code & 0x80000))
                {
                    atArrival.addAll(notifications());
                }
            }
        });
        moveTo(LAT, LNG);
        _events.await(1, 0x80000);
        assertTrue(atArrival.toString(), atArrival.contains("Arrived at destination / Tap to expire"));
        // After arrival the ticket expires and the arrival notification is removed.
        Harness.runUntil("the ticket expired", () -> !ticket.isActive() && find("Arrived.*") == null);
    }

    @Test
    public void b27_notificationRules() throws Exception
    {
        // Expire-on-arrival is set to 0 before start, so arriving neither expires the ticket nor
        // posts a notification.
        _briroto.getConfig().setExpireOnArrival(0);
        start();
        GTicket ticket = share();

        // While the app is in the foreground the time left is not shown; in the background it is.
        assertTrue(_briroto.isActive());
        // While the client is active, no notification of time left is shown.
        assertEquals(null, find(".* remaining / .*"));
        _briroto.setActive(false);
        await(".* remaining / .*");

        // Without expire-on-arrival, arriving posts nothing.
        moveTo(LAT, LNG);
        _events.await(1, 0x80000);
        // The arrival event came, but no arrival notification was posted and the ticket is still
        // active.
        assertEquals(null, find("Arrived.*"));
        assertTrue(ticket.isActive());

        // Stopping the SDK stops its service, which takes its notifications away.
        _briroto.stop();
        // Stopping the SDK asks Android to stop the service, and getNextStoppedService returns
        // that request's intent.
        Intent stopped = shadowOf(_app).getNextStoppedService();
        assertEquals(BrirotoService.class.getName(), stopped.getComponent().getClassName());
        // The stop request is only recorded, so the test destroys the service itself before
        // checking that its notifications are gone.
        _service.destroy();
        _service = null;
        assertTrue(notifications().toString(), notifications().isEmpty());

        // Restarted by the system with no SDK running, the service stops itself.
        ServiceController<BrirotoService> restarted = Robolectric.buildService(BrirotoService.class).create().startCommand(0, 2);
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
        restarted.destroy();
    }
}
