/*
 * Runs the SDK's trigger manager against a StandInServer under Robolectric. setUp grants fine
 * location, leaves only the network provider, signs in and attaches one Recorder to the triggers
 * manager, so every test reads firings and failures from that shared recorder. The geo test feeds
 * positions through moveTo, which pushes network fixes into the shadow location manager and waits
 * until the SDK reports each one. Remote triggers are created on an invite that othersInvite seeds
 * for a second account. tearDown stops the SDK before the server.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GAction;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GRemoteTrigger;
import com.briroto.android.api.GTriggersManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.testing.Harness;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/**
 * B14: geo triggers on arrival and departure, fed by Robolectric's location manager; timed
 * triggers; triggers that the server keeps for an invite.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerJobsTest
{
    /**
     * 111195 m is one degree of latitude on a sphere of the mean Earth radius, so AWAY below is
     * about 0.00117 degrees, and a fix there lies 30 m outside the 100 m radius that the geo test
     * gives its triggers.
     */
    private static final double LAT = 47.6205;
    private static final double LNG = -122.3493;
    /** 130 m north of (LAT, LNG), in degrees of latitude. */
    private static final double AWAY = 130 / 111195.0;

    private StandInServer _server;
    private GBriroto _briroto;
    private GTriggersManager _triggers;
    private final Harness.Recorder _heard = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A device without GPS, whose platform gives no proximity alerts: the SDK works out
        // proximity itself from the locations that the network provider gives.
        shadowOf(locationManager()).removeProvider(LocationManager.GPS_PROVIDER);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        _server = new StandInServer(true);
        // The key seeded here is the same string that createBriroto is given below.
        _server.sdk().seedApiKey("k");
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "k");
        _briroto.start();
        _briroto.setActive(true);
        // Blocks until an access token exists, so every test starts from a signed-in SDK.
        Harness.runUntil("sign-in", () -> _briroto.getAccessToken() != null);
        _triggers = _briroto.getTriggersManager();
        // The listener is attached once for all tests; the tests call clear between phases so that
        // a later await cannot match an event recorded earlier.
        _triggers.addListener(_heard);
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

    @Test
    public void b14_geoTriggers()
    {
        // Location is started and the first fix is placed 130 m north before the triggers are
        // added, so the later move to the centre crosses from outside into the circle.
        _briroto.getLocationManager().startLocation();
        moveTo(LAT + AWAY, LNG);
        // Both triggers share the same centre and 100 m radius and differ only in name and last
        // argument; the assertions below show that the one given 1 fires on entering and the one
        // given 2 fires on leaving.
        GGeoTrigger arrival = BrirotoFactory.createGeoTrigger("arrived", false, null, CoreFactory.createLocation(LAT, LNG), 100, 1);
        GGeoTrigger departure = BrirotoFactory.createGeoTrigger("left", false, null, CoreFactory.createLocation(LAT, LNG), 100, 2);
        _triggers.addLocalTrigger(arrival);
        _triggers.addLocalTrigger(departure);

        moveTo(LAT, LNG);
        // assertSame checks that the recorded event carries the very trigger object that was
        // added, not a copy.
        assertSame(arrival, _heard.await(15, 4).extra);
        // Cleared so that the next await cannot return the arrival event again.
        _heard.clear();
        moveTo(LAT + AWAY, LNG);
        assertSame(departure, _heard.await(15, 4).extra);
    }

    @Test
    public void b14_timedTrigger()
    {
        // Due 2000 ms after the SDK's clock; idling the main looper for 1000 ms reaches the
        // halfway point, where find must still return null.
        GChronoTrigger trigger = BrirotoFactory.createChronoTrigger("wake", false, null, _briroto.getTime() + 2000);
        _triggers.addLocalTrigger(trigger);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull("fired early", _heard.find(15, 4));
        assertSame(trigger, _heard.await(15, 4).extra);
    }

    @Test
    public void b14_serverTriggers() throws Exception
    {
        // The invite belongs to another account, so both remote triggers watch someone else's
        // ticket.
        String code = othersInvite();
        GAction action = BrirotoFactory.createAction("webhook", "https://example.invalid/hook", null, "POST", null);
        GRemoteTrigger geo = BrirotoFactory.createInviteGeoTrigger(code, CoreFactory.createLocation(LAT, LNG), 200, true, false, action);
        // 600000 ms is ten minutes; both triggers share the same webhook action.
        GRemoteTrigger eta = BrirotoFactory.createInviteEtaTrigger(code, 600000, false, true, action);
        _triggers.addRemoteTrigger(geo);
        _triggers.addRemoteTrigger(eta);
        // Creation needs a server round trip, so the test polls until both triggers are listed.
        Harness.runUntil("both created", () -> _triggers.getRemoteTriggers().length() == 2);
        // The id is read only after creation and is checked again after the refresh below.
        String geoId = geo.getId();

        _triggers.removeRemoteTrigger(eta);
        Harness.runUntil("eta trigger removed", () -> _triggers.getRemoteTriggers().length() == 1);
        // Cleared so that the await below is satisfied only by an event emitted after the refresh
        // starts.
        _heard.clear();
        _triggers.refreshRemoteTriggers();
        _heard.await(15, 1);
        GRemoteTrigger kept = _triggers.getRemoteTriggers().at(0);
        // The one trigger left after the refresh is the geo trigger, with its id and invite code,
        // and the cast shows it is rebuilt as a GGeoTrigger that keeps its 200 m radius.
        assertEquals(geoId, kept.getId());
        assertEquals(6, kept.getType());
        assertEquals(code, kept.getInviteCode());
        assertEquals(200, ((GGeoTrigger) kept).getRegion().getRadius(), 0.001);
    }

    /** Server failures reach the listener; a removed timed trigger never fires. */
    @Test
    public void b14_faults() throws Exception
    {
        // "ZZZZZZ" is never seeded on the server; the failure reaches the listener with the extra
        // "invite_code" and the remote list stays empty.
        _triggers.addRemoteTrigger(BrirotoFactory.createInviteEtaTrigger("ZZZZZZ", 600000, false, false, null));
        assertEquals("invite_code", _heard.await(15, 2).extra);
        assertEquals(0, _triggers.getRemoteTriggers().length());

        GRemoteTrigger eta = BrirotoFactory.createInviteEtaTrigger(othersInvite(), 600000, false, false, null);
        _triggers.addRemoteTrigger(eta);
        Harness.runUntil("created", () -> _triggers.getRemoteTriggers().length() == 1);
        _triggers.removeRemoteTrigger(eta);
        Harness.runUntil("removed", () -> _triggers.getRemoteTriggers().length() == 0);
        _heard.clear();
        // Removing the already removed trigger a second time is reported through the listener with
        // the extra "not_found".
        _triggers.removeRemoteTrigger(eta);
        assertEquals("not_found", _heard.await(15, 2).extra);

        // dropped is due at +500 ms and kept at +1000 ms, and dropped is removed before either is
        // due; since kept fires after dropped would have, the null find below shows the removed
        // trigger never fired.
        GChronoTrigger dropped = BrirotoFactory.createChronoTrigger("dropped", false, null, _briroto.getTime() + 500);
        GChronoTrigger kept = BrirotoFactory.createChronoTrigger("kept", false, null, _briroto.getTime() + 1000);
        _triggers.addLocalTrigger(dropped);
        _triggers.addLocalTrigger(kept);
        _triggers.removeLocalTrigger(dropped);
        assertSame(kept, _heard.await(15, 4).extra);
        assertNull(_heard.find(15, 4, e -> e.extra == dropped));
    }

    /** An invite of another user's ticket, as that user's client makes it. */
    private String othersInvite() throws Exception
    {
        // Element 0 of the seeded account is used as the ticket owner; the ticket lasts 3600000 ms
        // (one hour) and gets a link invite, whose code is returned.
        String other = _server.sdk().seedAccount("k")[0];
        return _server.sdk().seedInvite(_server.sdk().seedTicket(other, 3600000), "link");
    }

    private static LocationManager locationManager()
    {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A network fix there, half a second after the last one (the SDK drops faster than sound). */
    private void moveTo(double lat, double lng)
    {
        // A 130 m jump in 500 ms is 260 m/s, below the speed of sound (about 343 m/s), so the fix
        // is not dropped. The wait uses the wall clock because the fix's time is also taken from
        // System.currentTimeMillis.
        long due = System.currentTimeMillis() + 500;
        Harness.runUntil("time to pass", () -> System.currentTimeMillis() >= due);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // A 10 m accuracy is small against the 100 m trigger radius.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        // Waits until the SDK's own location shows the new latitude; exact double equality holds
        // because the same value is passed through.
        Harness.runUntil("the fix", () -> _briroto.getLocationManager().getLocation() != null
            && _briroto.getLocationManager().getLocation().getLatitude() == lat);
    }
}
