/*
 * Exercises the network manager and the SDK's uploads against the server. Requests built by the
 * caller return their response as a network event, diagnostics reach the ticket, and log files and
 * crash reports reach the server's upload list. setUp creates the engine and listens to it without
 * starting it, so a test can seed server config or set client config first. start() then signs in
 * and also listens to the network manager. Responses are awaited through the shared recorder, and
 * uploads by polling the server.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.testing.Harness;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/**
 * B26: requests to a caller's URL, diagnostics uploaded to the ticket, logs and crash reports
 * uploaded where the server's config points them.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest
{
    private StandInServer _server;
    private GBriroto _briroto;
    private final Harness.Recorder _events = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("k");
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "k");
        _briroto.addListener(_events);
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

    private void start()
    {
        _briroto.start();
        _briroto.getNetworkManager().addListener(_events);
        _briroto.setActive(true);
        Harness.runUntil("sign-in", () -> _briroto.getAccessToken() != null);
    }

    /**
     * The comparison is strict, so more than ms have passed when it returns; the tests use it to
     * let timers and token lifetimes run out.
     */
    private static void waitFor(long ms)
    {
        long end = System.currentTimeMillis() + ms;
        Harness.runUntil(ms + " ms", () -> System.currentTimeMillis() > end);
    }

    /**
     * Builds the request object that the network manager takes: a URL on the server's host, a
     * numeric method and an acceptance criterion. Callers add headers themselves.
     */
    private GPrimitive request(String path, long method, long criterion)
    {
        GPrimitive request = CoreFactory.createPrimitive(2);
        request.put("url", "https://" + _server.getSdkHost() + "/" + path);
        request.put("method", method);
        request.put("criterion", criterion);
        return request;
    }

    /** Issues the request and returns the response that the network manager's event carries. */
    private GPrimitive issue(GPrimitive request)
    {
        // Cleared first so that await returns this request's response and not one left from an
        // earlier call; true from issueHttpRequest means the request was queued.
        _events.clear();
        assertTrue(_briroto.getNetworkManager().issueHttpRequest(request));
        return (GPrimitive) _events.await(5, 256).extra;
    }

    @Test
    public void b26_issueHttpRequest()
    {
        start();
        GPrimitive request = request("api/v1/config", 1, 0x32);
        GPrimitive headers = CoreFactory.createPrimitive(2);
        // The signed-in user's bearer token is sent, so the config endpoint answers 200.
        headers.put("Authorization", "Bearer " + _briroto.getAccessToken());
        request.put("headers", headers);

        GPrimitive response = issue(request);
        assertTrue(response.getBool("success"));
        assertEquals(200, response.getLong("code"));
        // The JSON reply is parsed into body, and the config's own logging.url under body.body
        // points at the server's logs/upload.
        assertEquals("ok", response.get("body").getString("result"));
        assertEquals("https://" + _server.getSdkHost() + "/logs/upload",
            response.get("body").get("body").get("logging").getString("url"));
    }

    @Test
    public void b26_requestCriteria()
    {
        start();
        // issueHttpRequest returns false and queues nothing both for an object without a url and
        // for a string primitive instead of an object.
        GNetworkManager network = _briroto.getNetworkManager();
        // no url, or not an object: nothing is queued
        assertFalse(network.issueHttpRequest(CoreFactory.createPrimitive(2)));
        assertFalse(network.issueHttpRequest(CoreFactory.createPrimitive("https://" + _server.getSdkHost() + "/")));

        // 2xx only: a 404 fails on its code
        GPrimitive response = issue(request("no/such/path", 1, 0x2));
        assertFalse(response.getBool("success"));
        assertEquals(404, response.getLong("code"));
        assertEquals("invalid_code", response.getString("reason"));

        // any code: the same 404 passes
        response = issue(request("no/such/path", 1, 0x3));
        // 0x3 differs from 0x2 only in the low bit, and the same 404 now succeeds.
        assertTrue(response.getBool("success"));

        // a JSON body is required: the log upload's empty reply fails on its body
        response = issue(request("logs/upload", 2, 0x32));
        // Method 2 at logs/upload gets 200 with an empty reply. A criterion that wants JSON fails
        // with invalid_body and still reports the code.
        assertFalse(response.getBool("success"));
        assertEquals(200, response.getLong("code"));
        assertEquals("invalid_body", response.getString("reason"));

        // a text body is kept as it came
        response = issue(request("no/such/path", 1, 0x11));
        // Criterion 0x11 accepts the 404 and keeps its text body as the string it came in as.
        assertTrue(response.getBool("success"));
        assertEquals("no such path: no/such/path", response.getString("body"));
    }

    @Test
    public void b26_diagnosticsUpload() throws Exception
    {
        // The token lasts 3 s on the client (its last minute is cut off); signing in again uploads.
        _server.sdk().setTokenLifetime(63);
        // The token lifetime is 63 s; with its last minute cut off it lasts 3 s on the client, and
        // waitFor(3200) below outlasts that by 200 ms.
        _briroto.getConfig().setDiagnosticDataEnabled(true);
        start();
        _briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
        GTicket ticket = BrirotoFactory.createTicket(15 * 60 * 1000, "On my way", null);
        assertTrue(_briroto.sendTicket(ticket));
        Harness.runUntil("ticket", () -> ticket.getId() != null);

        waitFor(3200);
        // The diagnostics appear on the server's ticket some time after this, so poll until the
        // array is non-empty.
        _briroto.setActive(false);
        Harness.runUntil("diagnostics upload", () -> diagnostics(ticket).length() > 0);
        JSONObject battery = null;
        JSONArray rows = diagnostics(ticket);
        for (int i = 0; i < rows.length(); i++)
        {
            JSONObject row = rows.getJSONObject(i);
            assertEquals(42, row.getLong("pid"));
            assertEquals("diag", row.getString("n"));
            // Keeps the last row whose v.e is "battery"; every row must also carry pid 42 and n
            // "diag".
            battery = "battery".equals(row.getJSONObject("v").getString("e")) ? row : battery;
        }
        assertEquals(100, battery.getJSONObject("v").getLong("level"));
    }

    private JSONArray diagnostics(GTicket ticket)
    {
        try
        {
            // Checked exceptions become AssertionError so that this can run inside a runUntil
            // lambda.
            return _server.sdk().getTicket(ticket.getId()).getJSONArray("diagnostics");
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    @Test
    public void b26_logUpload() throws Exception
    {
        // The server's config points the uploads at itself (its default logging.url), once a second.
        _server.sdk().seedConfig(new JSONObject().put("post_rate_period", 30000L)
            .put("logging", new JSONObject().put("upload_frequency", 1000L)));
        // The app logs to file from the notice level on.
        _briroto.overrideFileLoggingLevel(3);
        try
        {
            start();
            // post_rate_period 30000 only shows when the client has the seeded config;
            // waitFor(1100) then outlasts one upload_frequency interval of 1000 ms.
            Harness.runUntil("server config", () -> _briroto.getConfig().getPostRatePeriod() == 30000);
            waitFor(1100);
            _briroto.setActive(false);
            JSONObject log = awaitUpload("android_sdk_log");
            assertTrue(log.getString("name").endsWith(".log"));
            // The log text must hold the line written when start() made the app active, which
            // level 3 lets through to the file.
            assertTrue(log.getString("text").contains("[Briroto.setActive] active:true"));
        }
        finally
        {
            // Runs in finally, so the file logging level goes back to 7 even when an assertion
            // above fails.
            _briroto.overrideFileLoggingLevel(7);
        }
    }

    @Test
    public void b26_crashReport() throws Exception
    {
        _server.sdk().seedConfig(new JSONObject().put("post_rate_period", 30000L));
        start();
        Harness.runUntil("server config", () -> _briroto.getConfig().getPostRatePeriod() == 30000);
        waitFor(1000);

        // A thread of the app dies: the SDK's crash reporter writes the report and uploads it.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash in the app");
        });
        crashing.start();
        // Java runs the uncaught-exception handler on the dying thread before it ends, so join
        // returns only after that handler has run.
        crashing.join();
        JSONObject report = awaitUpload("android_sdk_error");
        assertTrue(report.getString("name").endsWith(".err"));
        // The report text is matched with its exact spacing after "Reason:".
        assertTrue(report.getString("text").contains("Reason:            crash in the app"));
    }

    private JSONObject awaitUpload(String type)
    {
        // A one-element array is used because the lambda cannot assign a local. The first upload
        // of the wanted type wins, and optString skips entries that have no type.
        JSONObject[] found = new JSONObject[1];
        Harness.runUntil(type + " upload", () -> {
            for (JSONObject upload : _server.sdk().getLogUploads())
            {
                if (type.equals(upload.optString("type")))
                {
                    found[0] = upload;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
