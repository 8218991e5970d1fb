/*
 * Drives the location manager through Robolectric's shadow LocationManager and sticky battery
 * broadcasts, and checks which providers the manager requests as the app's state, profile and
 * battery change. Location and battery events go to one recorder. Tests clear it before each step
 * so that await only matches events caused by that step. setUp signs in with the app active, so
 * each test starts in the foreground.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProfileBuilder;
import com.briroto.testing.Harness;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/**
 * B28: the location profiles that follow the app's state, the battery that allows or stops the
 * location, and the device's location modes as the location state.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationModeJobsTest
{
    private final Application _app = RuntimeEnvironment.getApplication();
    /**
     * In these tests, location events are awaited under code 8 and battery events under code 6.
     */
    private final Harness.Recorder _events = new Harness.Recorder();
    private StandInServer _server;
    private GBriroto _briroto;
    private GLocationManager _location;

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("k");
        _briroto = BrirotoFactory.createBriroto(_app, _server.getSdkHost(), "k");
        _briroto.start();
        _location = _briroto.getLocationManager();
        _location.addListener(_events);
        _briroto.getBatteryManager().addListener(_events);
        _briroto.setActive(true);
        Harness.runUntil("sign-in", () -> _briroto.getAccessToken() != null);
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

    private LocationManager locationManager()
    {
        return (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Feeds a GPS position, accurate to 10 m and timestamped now, through the shadow so that the
     * manager receives it as a location update.
     */
    private void moveTo(double lat, double lng)
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
    }

    /**
     * Level over a scale of 100 gives the percentage directly, so 10 means 10%. Plugged uses USB,
     * and 0 means on battery. The broadcast is sticky, so a receiver that registers later still
     * gets the latest state.
     */
    private void battery(int level, boolean plugged)
    {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_USB : 0);
        _app.sendStickyBroadcast(battery);
    }

    /**
     * True while at least one location request for the provider is pending on the shadow; this is
     * how a stopped or restarted location shows.
     */
    private boolean requested(String provider)
    {
        return !shadowOf(locationManager()).getLocationRequests(provider).isEmpty();
    }

    @Test
    public void b28_profilesBatteryAndModes()
    {
        // In the foreground, not sharing: profile 1 (foreground).
        _location.enableProfiles(true);
        // Profile 1 applies at once because setUp left the app active.
        assertEquals(1, ((GLocationProfile) _events.await(8, 256).extra).getProfile());

        // The app asks for the location and gets a fix: the location is acquired.
        assertEquals(1, _location.startLocation());
        // This position makes the location state acquired (3), with GPS requested under the
        // default foreground profile.
        moveTo(47.6205, -122.3493);
        _events.await(8, 1);
        assertEquals(3, _location.getLocationState());
        assertEquals(47.6205, _location.getLocation().getLatitude(), 1e-6);
        assertTrue(requested(LocationManager.GPS_PROVIDER));

        // The app's own foreground profile: the network only.
        GLocationProfileBuilder builder = CoreFactory.createLocationProfileBuilder(1);
        // Source 1 moves the foreground profile from GPS to the network provider. updateProfile
        // succeeds only because profiles are on here.
        builder.setSource(1);
        assertTrue(_location.updateProfile(builder.getLocationProfile()));
        assertFalse(requested(LocationManager.GPS_PROVIDER));
        assertTrue(requested(LocationManager.NETWORK_PROVIDER));

        // In the background the background profile (mode 1) applies: without sharing the location stops.
        _events.clear();
        _briroto.setActive(false);
        assertEquals(0, ((GLocationProfile) _events.await(8, 256).extra).getProfile());
        // After event (8, 512) no network request is pending, so the location has stopped.
        _events.await(8, 512);
        assertFalse(requested(LocationManager.NETWORK_PROVIDER));

        // Back in the foreground, the location runs; then the battery runs low and the location stops.
        _briroto.setActive(true);
        assertTrue(requested(LocationManager.NETWORK_PROVIDER));
        _events.clear();
        battery(10, false);
        // At 10% unplugged, event (6, 1) follows, isBatteryOk turns false and the network request
        // goes, even though the app is in the foreground.
        _events.await(6, 1);
        assertFalse(_briroto.getBatteryManager().isBatteryOk());
        assertFalse(requested(LocationManager.NETWORK_PROVIDER));

        // Plugged in, the battery is fine again and the location runs again.
        _events.clear();
        // The level is still 10% but the device is plugged in, and the battery counts as fine, so
        // the charge level alone does not decide it.
        battery(10, true);
        _events.await(6, 1);
        assertTrue(_briroto.getBatteryManager().isBatteryOk());
        assertTrue(requested(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Profiles are never enabled in this test, so updateProfile refuses any profile.
     */
    @Test
    public void b28_locationModesAndProfileRules()
    {
        // Profiles off: no profile can be replaced.
        assertFalse(_location.updateProfile(CoreFactory.createLocationProfileBuilder(1).getLocationProfile()));

        // The user turns the device's location off: the state becomes denied (2).
        _location.startLocation();
        _events.clear();
        // Both providers are turned off, and the event (8, 1) after the change comes with the
        // denied state 2.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        _events.await(8, 1);
        assertEquals(2, _location.getLocationState());

        // And on again, with a fix: acquired (3).
        _events.clear();
        // Only GPS comes back and the network stays off. A position is still needed before state
        // 3; the state is polled because no event is awaited.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        moveTo(47.6205, -122.3493);
        Harness.runUntil("acquired", () -> _location.getLocationState() == 3);
    }

    @Test
    public void b28_aFarFixWithPoorAccuracyIsFilteredOut()
    {
        _location.enableFiltering(true);
        _location.startLocation();
        moveTo(47.6205, -122.3493);
        Harness.runUntil("acquired", () -> _location.getLocationState() == 3);
        // The far position arrives more than five seconds after the first one.
        long later = System.currentTimeMillis() + 5000;
        Harness.runUntil("five seconds", () -> System.currentTimeMillis() >= later);

        // A fix 1 km north whose accuracy (210 m) is worse than the filter's 200 m: thrown out.
        Location far = new Location(LocationManager.GPS_PROVIDER);
        // 47.6295 minus 47.6205 is 0.009 degrees of latitude, about 1 km (0.009 * 111 km), with an
        // accuracy of 210 m against the filter's 200 m.
        far.setLatitude(47.6295);
        far.setLongitude(-122.3493);
        far.setAccuracy(210);
        far.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(far);
        // A second passes and the latitude stays at 47.6205, so the far position never replaced
        // the first.
        long after = System.currentTimeMillis() + 1000;
        Harness.runUntil("a second", () -> System.currentTimeMillis() >= after);
        assertEquals(47.6205, _location.getLocation().getLatitude(), 1e-6);
    }
}
