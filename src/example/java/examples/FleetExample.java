/*
 * Seeds a StandInServer with an SDK key and account, an organization pointing at the server's SDK
 * host with that key, an agent linked to the account, and one task for the agent. The manager then
 * logs in as that agent against the fleet host. The test waits in turn for sync, for tasks and for
 * the started task's operation, printing what it reads.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.briroto.android.core.GArray;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GTask;
import com.briroto.enroute.android.lib.PrivateFactory;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/**
 * An app's use of the fleet layer: an agent logs in with its credentials against the stand-in
 * server, sees its organization and tasks once synced, starts its first task, and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class FleetExample
{
    /**
     * Set by the listener and read by the polling loop; volatile so the loop sees the write from
     * whatever thread delivers the event.
     */
    private volatile boolean _synced;

    @Test
    public void run() throws Exception
    {
        StandInServer server = new StandInServer(true);
        // The organization's SDK account for its agent, on the SDK's server.
        server.sdk().seedApiKey("fleet-key");
        // Both returned strings go, in this order, to linkSdkAccount below.
        String[] account = server.sdk().seedAccount("fleet-key");
        long orgId = server.fleet().seedOrganization(new JSONObject()
            .put("name", "Example Deliveries")
            .put("briroto_api_server", server.getSdkHost())
            .put("briroto_api_key", "fleet-key")
            .put("config", new JSONObject().put("agent_flow", new JSONObject().put("default_duration", 3600))));
        long agentId = server.fleet().seedAgent(orgId, "Alex", "alex@example.com", "secret");
        server.fleet().linkSdkAccount(agentId, account[0], account[1], "example-device");
        server.fleet().seedTask(agentId, new JSONObject().put("description", "Deliver parcel 17")
            .put("destination", new JSONObject().put("lat", 47.6205).put("lng", -122.3493).put("name", "Space Needle")));

        GEnRouteManager manager = PrivateFactory.createEnRouteManager(RuntimeEnvironment.getApplication());
        manager.setBaseUrl(server.getFleetHost());
        manager.setAuthenticationMode(1);
        // Added before start so events fired from start on are seen.
        manager.addListener(new GListener()
        {
            @Override
            public void eventsOccurred(GSource source, int type, int code, Object extra1, Object extra2)
            {
                System.out.println("event (" + type + ", " + code + ")");
                // Only type 1 with bit 16 of the code set counts: code 17 (16 + 1) sets the flag,
                // code 15 does not.
                if (type == 1 && (code & 16) != 0)
                {
                    _synced = true;
                }
            }
        });
        manager.start();
        System.out.println("login: " + manager.loginWithCredentials("alex@example.com", "secret"));
        runLooperUntil(() -> _synced);

        GOrganization org = manager.getOrganization();
        GAgent agent = manager.getSelfAgent();
        System.out.println("organization " + org.getId() + " " + org.getName());
        System.out.println("agent " + agent.getId() + " " + agent.getName());
        // Tasks get their own wait, and at(0) below relies on this wait having seen at least one
        // task.
        runLooperUntil(() -> manager.getTaskManager().getTasks().length() > 0);
        GArray<GTask> tasks = manager.getTaskManager().getTasks();
        for (int i = 0; i < tasks.length(); i++)
        {
            System.out.println("task " + tasks.at(i).getId() + " " + tasks.at(i).getDescription());
        }
        GTask first = tasks.at(0);
        System.out.println("starting: " + manager.getTaskManager().startTask(first));
        // The operation is polled for here rather than taken from startTask's return value.
        runLooperUntil(() -> first.getOperation() != null);
        System.out.println("operation " + first.getOperation().getId());

        manager.stop();
        server.stop();
    }

    /**
     * Advances the main looper's clock 50 ms per pass, running the tasks due by then, and sleeps 5
     * ms so background threads get real time. It returns when the condition holds or after 20000
     * ms of wall-clock time, and throws in neither case.
     */
    private static void runLooperUntil(BooleanSupplier done) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }
}
