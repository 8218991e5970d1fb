/*
 * Tests drawing an invite's trail into an image. setUp points the static snapshot base URL at the
 * StandInServer and keeps the old value, which tearDown puts back because the static field is
 * shared by the whole process. sharedInvite seeds another account's ticket with two locations and
 * a link invite; signIn starts the instance and waits for a token. The tests then ask
 * createInviteSnapshot for an image of a given size and wait for the image's event.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.AndroidDrawable;
import com.briroto.android.lib.StaticConfig;
import com.briroto.testing.Harness;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** B21: an image of the trail behind an invite, drawn by the snapshot host. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotJobsTest
{
    private StandInServer _server;
    private GBriroto _briroto;
    private String _snapshotHost;
    private final Harness.Recorder _events = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("k");
        // Saved so tearDown can restore the static field; otherwise it would keep pointing at this
        // test's server.
        _snapshotHost = StaticConfig.SNAPSHOT_BASE_URL;
        StaticConfig.SNAPSHOT_BASE_URL = _server.getSdkHost();
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "k");
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
        StaticConfig.SNAPSHOT_BASE_URL = _snapshotHost;
    }

    private void signIn()
    {
        _briroto.start();
        _briroto.setActive(true);
        // Polled, because sign-in finishes after start returns.
        Harness.runUntil("sign-in", () -> _briroto.getAccessToken() != null);
    }

    /** Another user's shared ticket with a short trail; returns the invite's code. */
    private String sharedInvite() throws Exception
    {
        String other = _server.sdk().seedAccount("k")[0];
        String ticket = _server.sdk().seedTicket(other, 3600000);
        long now = System.currentTimeMillis();
        // Two fixes a minute apart, so the trail has a segment to draw.
        _server.sdk().seedLocation(ticket, now - 60000, 47.60, -122.33);
        _server.sdk().seedLocation(ticket, now, 47.62, -122.35);
        return _server.sdk().seedInvite(ticket, "link");
    }

    private static GPrimitive size(long width, long height)
    {
        GPrimitive options = CoreFactory.createPrimitive(2);
        options.put("width", width);
        options.put("height", height);
        return options;
    }

    @Test
    public void b21_inviteSnapshot() throws Exception
    {
        String code = sharedInvite();
        signIn();
        GImage image = _briroto.createInviteSnapshot(code, size(200, 120), null);
        image.addListener(_events);
        // The image raises this event when loading ends; state 2 is the drawn image, and state 3
        // in the refusal test is the failed one.
        _events.await(7, 1);
        assertEquals(2, image.getState());
        Bitmap bitmap = ((AndroidDrawable) image.getDrawable()).getBitmap();
        // The bitmap must keep the requested size of 200 by 120.
        assertEquals(200, bitmap.getWidth());
        assertEquals(120, bitmap.getHeight());
    }

    /** No snapshot without a code, options or sign-in; an unknown code ends in a failed image. */
    @Test
    public void snapshot_refusals() throws Exception
    {
        String code = sharedInvite();
        // Before sign-in no image object is created at all.
        assertNull(_briroto.createInviteSnapshot(code, size(10, 10), null));
        signIn();
        assertNull(_briroto.createInviteSnapshot("", size(10, 10), null));
        assertNull(_briroto.createInviteSnapshot(code, null, null));

        // A well-formed code the server does not know still yields an image, which then ends in
        // failure.
        GImage image = _briroto.createInviteSnapshot("ZZZZZZZZZZ", size(10, 10), null);
        image.addListener(_events);
        _events.await(7, 1);
        assertEquals(3, image.getState());
    }
}
