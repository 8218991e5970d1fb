/*
 * Builds the shared setting for the fleet job tests. The constructor seeds the SDK side and the
 * fleet side of a StandInServer and links them. start() creates a manager wired to the recorder
 * and starts it, and push() delivers a fleet message through the manager's entry point for remote
 * notifications. The manager field always holds the latest manager, and stop() tears it down
 * together with the server.
 */
package com.briroto.enroute.android.jobs;

import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.lib.PrivateFactory;
import com.briroto.testing.Harness;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/**
 * What the fleet job tests share: the stand-in server with an organization (its config given), its
 * SDK account and one agent "alex@example.com"/"secret", and a manager started and logged in as
 * that agent, as an app would do it.
 */
final class FleetFixture {
    static final String USER = "alex@example.com";
    static final String PASSWORD = "secret";

    final StandInServer server;
    final long orgId;
    final long agentId;
    final String sdkAccount;
    final Harness.Recorder recorder = new Harness.Recorder();
    GEnRouteManager manager;

    FleetFixture(JSONObject org) throws Exception {
        server = new StandInServer(true);
        // The key is seeded first because both the account and the organization's briroto_api_key
        // refer to it.
        server.sdk().seedApiKey("fleet-key");
        String[] account = server.sdk().seedAccount("fleet-key");
        // account[0] is also the id that push() addresses messages to; both parts of the account
        // go to linkSdkAccount.
        sdkAccount = account[0];
        // Adds name, SDK host and key to the object the caller passed, so the test's config
        // section sits beside them.
        orgId = server.fleet().seedOrganization(org.put("name", "Deliveries")
            .put("briroto_api_server", server.getSdkHost()).put("briroto_api_key", "fleet-key"));
        agentId = server.fleet().seedAgent(orgId, "Alex", USER, PASSWORD);
        // Runs last because it needs the agent id, which in turn needed the organization id.
        server.fleet().linkSdkAccount(agentId, account[0], account[1], "device-1");
    }

    /** An organization whose config has these sections. */
    static JSONObject org(JSONObject config) throws Exception {
        return new JSONObject().put("config", config);
    }

    /** A new manager on the stand-in in this mode, heard by the recorder, started. */
    GEnRouteManager start(int mode) {
        // Every call makes a new manager and replaces the field; an earlier manager is not stopped
        // here.
        manager = PrivateFactory.createEnRouteManager(RuntimeEnvironment.getApplication());
        manager.setBaseUrl(server.getFleetHost());
        manager.setAuthenticationMode(mode);
        // The listener is added before start, so events raised while starting are recorded too.
        manager.addListener(recorder);
        manager.start();
        return manager;
    }

    /** Starts in credentials mode, logs the agent in and waits for SYNCED. */
    GEnRouteManager login() {
        start(1);
        manager.loginWithCredentials(USER, PASSWORD);
        recorder.await(1, 16);
        return manager;
    }

    /** A push of the fleet's partner as the SDK's push service would hand it to the app. */
    void push(JSONObject message) throws Exception {
        // The message goes under "v". FleetPushJobsTest sends the same envelope with pid 7 and
        // expects it to be ignored.
        JSONObject data = new JSONObject().put("t", System.currentTimeMillis()).put("pid", 2152)
            .put("n", "enroute").put("v", message);
        manager.handleRemoteNotification(new JSONObject().put("type", "n_data_value").put("id", sdkAccount)
            .put("data", data).toString());
    }

    void stop() {
        // Guards against tests that never started a manager, and against a logout that has already
        // stopped it.
        if (manager != null && manager.isStarted()) {
            manager.stop();
        }
        server.stop();
    }
}
