/*
 * Robolectric tests of favorites sync against a local StandInServer. Favorites seeded on the
 * server carry a version string. They are fetched when the favorites manager is first requested
 * and written to briroto/favorites.dat in the app's files directory. A sync push naming a version
 * fetches again only when that version differs from the stored one, and the server's fetch counter
 * shows how many fetches happened.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.testing.Harness;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** B18: the user's favorites, fetched from the server and kept on the device by version. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobsTest
{
    private StandInServer _server;
    private GBriroto _briroto;
    private String _self;
    private final Harness.Recorder _push = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("k");
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "k");
        _briroto.start();
        _briroto.setActive(true);
        Harness.runUntil("sign-in", () -> _briroto.getAccessToken() != null);
        ((GBrirotoPrivate) _briroto).getNotificationCenter().addListener(_push);
        _self = _briroto.getUserManager().getSelf().getId();
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

    /** The favorites as the SDK keeps them on the device: {version, time, data}. */
    private static JSONObject stored()
    {
        // stored() rereads this file on every call, so polling it checks what was persisted rather
        // than what is in memory.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "briroto/favorites.dat");
        try
        {
            // A missing file gives an empty object, so no seeded version matches and runUntil
            // keeps polling.
            return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    @Test
    public void b18_favorites() throws Exception
    {
        String version = _server.sdk().favorites.seedFavorites(_self, new JSONArray().put(new JSONObject().put("name", "Mom").put("user", "u7")));
        // Asking for the manager is enough to start the fetch; the result is unused.
        _briroto.getFavoritesManager();
        Harness.runUntil("the favorites", () -> version.equals(stored().optString("version")));
        assertEquals("Mom", stored().getJSONArray("data").getJSONObject(0).getString("name"));
        // Exactly one fetch has been made for this user.
        assertEquals(1, _server.sdk().favorites.getFetches(_self));
    }

    /** A sync push fetches the favorites only when it names a version other than the one kept. */
    @Test
    public void favorites_syncByVersion() throws Exception
    {
        String first = _server.sdk().favorites.seedFavorites(_self, new JSONArray().put("a"));
        _briroto.getFavoritesManager();
        Harness.runUntil("the favorites", () -> first.equals(stored().optString("version")));

        _briroto.handleRemoteNotification("{\"type\":\"n_sync\",\"favorites\":\"" + first + "\"}");
        // The push naming the stored version must be handled, with event 65542 and flag 64, before
        // the second version is seeded.
        _push.await(65542, 64);
        String second = _server.sdk().favorites.seedFavorites(_self, new JSONArray().put("b"));
        _briroto.handleRemoteNotification("{\"type\":\"n_sync\",\"favorites\":\"" + second + "\"}");
        Harness.runUntil("the new favorites", () -> second.equals(stored().optString("version")));
        assertEquals("b", stored().getJSONArray("data").getString(0));
        // Two fetches, the first and the one for the new version, show that the same-version push
        // fetched nothing.
        assertEquals(2, _server.sdk().favorites.getFetches(_self));
    }
}
