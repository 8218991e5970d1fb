package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoi;
import com.briroto.android.api.GPoiBuilder;
import com.briroto.android.api.GPoiManager;
import com.briroto.android.lib.PoiBuilder;
import com.briroto.testing.Harness;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** B12 (places of interest: add, update, remove, sync). */
@RunWith(RobolectricTestRunner.class)
public class PoiJobsTest
{
    private StandInServer _server;
    private GBriroto _briroto;
    private final Harness.Recorder _events = new Harness.Recorder();
    /**
     * Listener on the POI manager, cleared together with _events on every start.
     */
    private final Harness.Recorder _poiEvents = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("key");
        _briroto = start();
    }

    private GBriroto start()
    {
        GBriroto briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "key");
        // The recorders outlive a client, so clearing them keeps an earlier start's events from
        // satisfying the waits of a restart.
        _events.clear();
        _poiEvents.clear();
        briroto.addListener(_events);
        briroto.start();
        _events.await(1, 4);
        // POIs are enabled after the start event and before the listener is attached to the POI
        // manager.
        briroto.getConfig().setPoisEnabled(true);
        briroto.getPoiManager().addListener(_poiEvents);
        return briroto;
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

    private static GPoi poi(String name, String label, double lat, double lng)
    {
        // PoiBuilder(null) starts from an empty place, while PoiBuilder(existing) starts from that
        // place's fields, as the edits below do.
        GPoiBuilder builder = new PoiBuilder(null);
        builder.setName(name);
        builder.setLabel(label);
        builder.setLocation(BrirotoFactory.createPlace(lat, lng, name));
        return builder.getPoi();
    }

    @Test
    public void b12_addUpdateRemoveAndSyncPlaces() throws Exception
    {
        GPoiManager pois = _briroto.getPoiManager();
        // Waits for the manager's first load before asserting that the list is empty.
        _poiEvents.await(26, 1);
        assertEquals(0, pois.getPois().length());
        _briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);

        GPoi home = poi("Home", "home", 47.61, -122.33);
        GPoi work = poi("Office", "work", 47.62, -122.35);
        pois.addPoi(home);
        pois.addPoi(work);
        // Ids arrive asynchronously, once the server has accepted each place.
        Harness.runUntil("the places' ids", () -> home.getId() != null && work.getId() != null);
        assertEquals(home, pois.findPoiById(home.getId()));

        GPoiBuilder edit = new PoiBuilder(work);
        edit.setName("New office");
        // updatePoi takes the old place and an edited copy, and the check on work.getName() below
        // shows that the change lands on the original object.
        pois.updatePoi(work, edit.getPoi());
        pois.removePoi(home);
        // Waits for code 8 on the POI manager before counting the places that remain.
        _poiEvents.await(26, 8);
        assertEquals(1, pois.getPois().length());
        assertEquals("New office", work.getName());

        // Another start of the app syncs the places from the server.
        _briroto.stop();
        // A fresh client on the same server: the one synced place must be work, with its edited
        // name, its unchanged label and its location, so the server kept both the update and the
        // removal.
        _briroto = start();
        GPoiManager synced = _briroto.getPoiManager();
        _poiEvents.await(26, 1);
        assertEquals(1, synced.getPois().length());
        GPoi kept = synced.getPois().at(0);
        assertEquals(work.getId(), kept.getId());
        assertEquals("New office", kept.getName());
        assertEquals("work", kept.getLabel());
        // Doubles are compared with a tolerance of 1e-9.
        assertEquals(47.62, kept.getLocation().getLatitude(), 1e-9);
        assertNotNull(synced.findPoiById(work.getId()));
    }

    @Test
    public void b12_placesWithoutConsentOrGoneFromTheServer() throws Exception
    {
        GPoiManager pois = _briroto.getPoiManager();
        _poiEvents.await(26, 1);
        // Without the user's consent a place is neither kept nor sent.
        pois.addPoi(poi("Home", "home", 47.61, -122.33));
        // Without consent the list stays empty right after addPoi.
        assertEquals(0, pois.getPois().length());

        _briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
        GPoi home = poi("Home", "home", 47.61, -122.33);
        GPoi work = poi("Office", "work", 47.62, -122.35);
        pois.addPoi(home);
        pois.addPoi(work);
        Harness.runUntil("the places' ids", () -> home.getId() != null && work.getId() != null);

        // The user's other device deleted both: an update and a removal here drop them.
        _server.sdk().pois.delete(home.getId());
        _server.sdk().pois.delete(work.getId());
        GPoiBuilder edit = new PoiBuilder(home);
        edit.setLabel("house");
        pois.updatePoi(home, edit.getPoi());
        pois.removePoi(work);
        // The places are dropped only after the server answers, so the harness runs until the list
        // is empty.
        Harness.runUntil("both places dropped", () -> pois.getPois().length() == 0);
        assertNull(pois.findPoiById(home.getId()));
    }
}
