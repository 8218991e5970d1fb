/*
 * Robolectric tests of the directions manager and ticket ETA against a local StandInServer. setUp
 * grants fine location permission and signs in. query() starts a directions request from FROM to
 * TO with a given travel mode and attaches a recorder. Expected ETAs are the 1313 m between the
 * two points at a fixed speed, with 5000 ms of tolerance.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GDirections;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocation;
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
 * B13: directions between two points through the routing path, and the ETA of a shared ticket
 * with a destination while the ETA mode is on.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectionsJobsTest
{
    /** Space Needle to Pike Place Market: 1313 m apart. */
    private static final GLocation FROM = CoreFactory.createLocation(47.6205, -122.3493);
    private static final GLocation TO = CoreFactory.createLocation(47.6097, -122.3422);

    private StandInServer _server;
    private GBriroto _briroto;

    @Before
    public void setUp() throws Exception
    {
        // Granted before start so the SDK can take the GPS fix simulated in b13_etaMode.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("k");
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "k");
        _briroto.start();
        Harness.runUntil("sign-in", () -> _briroto.getAccessToken() != null);
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

    @Test
    public void b13_queryDirections()
    {
        Harness.Recorder heard = new Harness.Recorder();
        GDirections directions = query(3, heard);
        // Event 19 with flag 3 reports code 1 here and code 2 in b13_faults, matching directions
        // state 2 and 3 there.
        assertEquals(1, heard.await(19, 3).code);
        assertEquals(2, directions.getState());
        // Walking at 5 km/h.
        assertEquals(1313 / (5 / 3.6) * 1000, directions.getEta(), 5000);
        assertNotNull(directions.getTrack());
    }

    @Test
    public void b13_etaMode()
    {
        _briroto.setEtaMode(2);
        _briroto.setActive(true);
        // Consent is granted before sending because sendTicket is refused without it.
        _briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
        GTicket ticket = BrirotoFactory.createTicket(15 * 60 * 1000, "On my way", BrirotoFactory.createPlace(TO.getLatitude(), TO.getLongitude(), "Market"));
        ticket.addInvite(BrirotoFactory.createInvite(6, "Friend", null));
        Harness.Recorder heard = new Harness.Recorder();
        ticket.addListener(heard);
        assertTrue(_briroto.sendTicket(ticket));
        // The fix below is simulated only after the server has given the ticket an id.
        Harness.runUntil("ticket id", () -> ticket.getId() != null);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(FROM.getLatitude());
        location.setLongitude(FROM.getLongitude());
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // A GPS fix at FROM with 10 m accuracy and the current time, fed through Robolectric's
        // LocationManager shadow.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        heard.await(4, 0x100);
        // Driving at 50 km/h.
        assertEquals(1313 / (50 / 3.6) * 1000, ticket.getEta(), 5000);
        assertNotNull(ticket.getRoute());

        // Turning the mode off clears ETA and route at once; the asserts follow with no wait.
        _briroto.setEtaMode(0);
        assertEquals(0, ticket.getEta());
        assertNull(ticket.getRoute());
    }

    /** A refused route call fails the directions; a provider without its keys is refused. */
    @Test
    public void b13_faults()
    {
        // With the token expired the route call is refused, so the directions fail with no ETA.
        _server.sdk().expireToken(_briroto.getAccessToken());
        Harness.Recorder heard = new Harness.Recorder();
        GDirections directions = query(1, heard);
        assertEquals(2, heard.await(19, 3).code);
        assertEquals(3, directions.getState());
        assertEquals(0, directions.getEta());

        // A provider with src 3 and empty data is refused, and the config keeps its provider with
        // src 4.
        GPrimitive here = CoreFactory.createPrimitive(2);
        here.put("src", 3L);
        here.put("data", CoreFactory.createPrimitive(2));
        assertFalse(_briroto.getConfig().setDirectionsProvider(here));
        assertEquals(4, _briroto.getConfig().getDirectionsProvider().getLong("src"));
    }

    private GDirections query(int travelMode, Harness.Recorder heard)
    {
        GDirections directions = _briroto.getDirectionsManager().queryDirections(FROM, TO, travelMode);
        assertNotNull(directions);
        directions.addListener(heard);
        return directions;
    }
}
