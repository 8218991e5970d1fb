/*
 * Tests the signed-in user's own nickname and avatar. setUp starts and activates the client, waits
 * for event (1, 4), and waits until the history manager reports that it is synced, all before any
 * test changes the profile. serverUser reads the server's JSON for a user and rethrows its checked
 * exceptions as AssertionError, so that the harness's condition lambdas can call it. Both tests
 * grant subject consent before they expect a change to be accepted.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GUser;
import com.briroto.android.hal.AndroidDrawable;
import com.briroto.testing.Harness;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** B9 (own profile: nickname and avatar). */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest
{
    private StandInServer _server;
    private GBriroto _briroto;
    private final Harness.Recorder _events = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("key");
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "key");
        _briroto.addListener(_events);
        _briroto.start();
        _briroto.setActive(true);
        _events.await(1, 4);
        Harness.runUntil("the history synced", () -> _briroto.getHistoryManager().isSynced());
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

    private JSONObject serverUser(String id)
    {
        try
        {
            return _server.sdk().getUser(id);
        }
        catch (Exception e)
        {
            // Turns any failure while reading the server into a test failure that carries the
            // cause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void b9_ownProfileNicknameAndAvatar() throws Exception
    {
        _briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
        GUser self = _briroto.getUserManager().getSelf();
        Harness.Recorder selfEvents = new Harness.Recorder();
        self.addListener(selfEvents);

        // setNickname returns true and raises the self event (3, 1) at once, but the server gets
        // the name later, so the server is polled.
        assertTrue(self.setNickname("Eve"));
        assertNotNull(selfEvents.find(3, 1));
        assertEquals("Eve", self.getNickname());
        Harness.runUntil("the nickname on the server", () -> "Eve".equals(serverUser(self.getId()).optString("name")));

        // A 64 by 64 bitmap filled with solid blue serves as the avatar.
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Harness.Recorder avatarEvents = new Harness.Recorder();
        self.getAvatar().addListener(avatarEvents);
        assertTrue(self.setAvatar(new AndroidDrawable(picture)));
        // The upload is already under way when setAvatar returns true.
        assertTrue(self.isUploadingAvatar());
        Harness.runUntil("the avatar uploaded", () -> !self.isUploadingAvatar() && self.getAvatar().getUrl() != null);
        // The URL that the client ends with must equal the avatar URL that the server stores for
        // the user.
        assertEquals(serverUser(self.getId()).getString("avatar"), self.getAvatar().getUrl());
        assertNotNull(avatarEvents.find(7, 1));
    }

    @Test
    public void nicknameRules_consentServerLengthAndRepeats() throws Exception
    {
        GUser self = _briroto.getUserManager().getSelf();
        // Before consent, both setters return false and change nothing.
        assertFalse("no profile without the user's consent", self.setNickname("Eve"));
        assertFalse(self.setAvatar(new AndroidDrawable(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))));
        _briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);

        // The server's config allows 32 characters; a longer nickname is cut to them.
        Harness.runUntil("the server's config", () -> _briroto.getConfig().getMaximumNicknameLength() == 32);
        // This name has 36 characters, so it is cut to its first 32, "Evangeline
        // Montgomery-Wellington", and " III" is dropped.
        String longName = "Evangeline Montgomery-Wellington III";
        assertTrue(self.setNickname(longName));
        String cut = longName.substring(0, 32);
        assertEquals(cut, self.getNickname());
        Harness.runUntil("the nickname on the server", () -> cut.equals(serverUser(self.getId()).optString("name")));

        // Setting the nickname it already has returns false, and so does an empty string.
        assertFalse("unchanged", self.setNickname(cut));
        assertFalse("empty", self.setNickname(""));
    }
}
