/*
 * The static settings and intent builders serve the notification code, and the instance turns each
 * intent it is sent back into a command. A builder encodes the command as JSON in the intent's
 * action. handleCommand decodes it and then expires a ticket, reports a cleared notification or
 * launches the app. All of this work reads the static _briroto, so onStartCommand stops the
 * service while it is null instead of dispatching.
 */
package com.briroto.android.hal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.briroto.android.api.GTicket;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.ui.GNotificationProvider;
import com.briroto.android.ui.NotificationProvider;

import org.json.JSONObject;

/**
 * The SDK's background service: it keeps the app's process running while the SDK is started and
 * hosts the notifications. BrirotoServiceWrapper sets _briroto before it starts the service and
 * clears it before it stops it.
 *
 * The notifications' intents come back here; each carries its command as a JSON action, for
 * example {"GLYMPSE_ACTION":"expire","tid":"T1","nid":12}:
 * "open" (a notification was tapped), "card_message" (mid, nid) and "reply" (tid) open the app,
 * "expire" (tid, nid) expires the ticket, "clear" (nid) forgets a notification the user dismissed.
 * The app is opened with its launch intent, which carries the command's fields as extras
 * (GLYMPSE_ACTION, tid, mid).
 */
public class BrirotoService extends Service
{
    public static final String ACTION_KEY = "GLYMPSE_ACTION";

    /**
     * Event type and code by which a dismissed notification is reported to the notification
     * provider, with its id as a Long.
     */
    private static final int NOTIFICATION_EVENT = 131074;
    private static final int NOTIFICATION_CLEARED = 0x20;

    /**
     * Every command handler reads this without a null check, because onStartCommand has already
     * returned when it is null.
     */
    public static GBrirotoPrivate _briroto;

    /**
     * Kept for the life of the process once initializeNotifications creates it; onCreate and
     * onDestroy skip it while it is null.
     */
    private static GNotificationProvider _notificationProvider;

    private static final boolean TIME_SYNCHRONIZATION_ENABLED = true;
    private static final boolean XOA_NOTIFICATIONS_ENABLED = true;
    private static final boolean ONGOING_NOTIFICATIONS_IN_FOREGROUND = false;

    //==============================================================================================
    // Settings
    //==============================================================================================

    /**
     * Creates the provider that posts the notifications once the service runs.
     */
    public static void initializeNotifications()
    {
        if (null == _notificationProvider)
        {
            _notificationProvider = new NotificationProvider();
        }
    }

    /**
     * Whether a change of the device's clock makes the engine sync its time with the server.
     */
    public static boolean isTimeSynchronizationEnabled()
    {
        return TIME_SYNCHRONIZATION_ENABLED;
    }

    /**
     * Whether arriving at a ticket's destination (with expire-on-arrival) is notified.
     */
    public static boolean areXoaNotificationsEnabled()
    {
        return XOA_NOTIFICATIONS_ENABLED;
    }

    /**
     * Whether the ongoing sharing notification shows while the app is active; by default only the
     * app's own screens show it then.
     */
    public static boolean areOngoingNotificationsEnabledInForeground()
    {
        return ONGOING_NOTIFICATIONS_IN_FOREGROUND;
    }

    //==============================================================================================
    // Intents for the notifications
    //==============================================================================================

    public static Intent getServiceNotificationIntent(Context context)
    {
        return createIntent(context, command("open"));
    }

    /**
     * For example, message "M7" with notification 12 gives an action holding GLYMPSE_ACTION
     * card_message, mid M7 and nid 12; when it comes back, notification 12 is cleared and the app
     * opens with extra mid M7.
     */
    public static Intent getServiceCardMessageIntent(Context context, String messageId, int notificationId)
    {
        JSONObject command = command("card_message");
        put(command, "mid", messageId);
        put(command, "nid", notificationId);
        return createIntent(context, command);
    }

    public static Intent getServiceRequestIntent(Context context, GTicket requestTicket)
    {
        JSONObject command = command("reply");
        put(command, "tid", requestTicket.getId());
        return createIntent(context, command);
    }

    private static JSONObject command(String action)
    {
        JSONObject command = new JSONObject();
        put(command, ACTION_KEY, action);
        return command;
    }

    /**
     * JSONObject.put with a null value removes the key, so a ticket with a null id gives a reply
     * command without tid.
     */
    private static void put(JSONObject command, String key, Object value)
    {
        try
        {
            command.put(key, value);
        }
        catch (Exception e)
        {
            // only for a null key
        }
    }

    /**
     * The component targets this service, and the action only carries data; because actions take
     * part in Intent.filterEquals, intents for different commands are not equal.
     */
    private static Intent createIntent(Context context, JSONObject command)
    {
        Intent intent = new Intent(context, BrirotoService.class);
        intent.setAction(command.toString());
        return intent;
    }

    //==============================================================================================
    // Service
    //==============================================================================================

    @Override
    public void onCreate()
    {
        super.onCreate();
        Debug.log(1, "[BrirotoService.onCreate]");
        // The provider is told about the service only when initializeNotifications has run and the
        // instance was set before the start.
        if ((null != _briroto) && (null != _notificationProvider))
        {
            _notificationProvider.serviceStarted(this, _briroto);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Restarted by the system after the process died: there is no instance to serve.
        if (null == _briroto)
        {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (null != intent)
        {
            // After a sticky restart the intent is null; while the instance is set, the service
            // then keeps running without a command.
            handleCommand(intent.getAction());
        }
        // Asks the system to recreate the service if its process is killed, which keeps the
        // process alive while the SDK is started.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        Debug.log(1, "[BrirotoService.onDestroy]");
        if (null != _notificationProvider)
        {
            _notificationProvider.serviceStopped();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Intents without a JSON action (the plain start) carry no command.
     */
    private void handleCommand(String action)
    {
        JSONObject command;
        try
        {
            // A plain start has a null or non-JSON action; either one makes the constructor throw,
            // and such intents end here.
            command = new JSONObject(action);
        }
        catch (Exception e)
        {
            return;
        }
        // optString gives "" for a missing key, which matches no branch below, so unknown commands
        // are ignored.
        String name = command.optString(ACTION_KEY);
        Debug.log(1, "[BrirotoService.handleCommand] " + name);
        if ("expire".equals(name))
        {
            // A ticket not found in history is skipped, but its notification is still cleared.
            GTicket ticket = _briroto.getHistoryManager().findTicketByTicketId(command.optString("tid"));
            if (null != ticket)
            {
                ticket.expire();
            }
            clearNotification(command);
        }
        else if ("clear".equals(name))
        {
            clearNotification(command);
        }
        else if ("card_message".equals(name))
        {
            // The card notification is forgotten before the launch, so it is cleared even if the
            // app cannot be opened.
            clearNotification(command);
            openApp(command);
        }
        else if ("open".equals(name) || "reply".equals(name))
        {
            openApp(command);
        }
    }

    private void clearNotification(JSONObject command)
    {
        if (command.has("nid"))
        {
            // The instance is passed as both source and target with the fixed event type and code;
            // for example nid 12 is reported as Long 12, and a non-numeric nid as 0.
            _briroto.eventsOccurred(_briroto, NOTIFICATION_EVENT, NOTIFICATION_CLEARED, Long.valueOf(command.optLong("nid")));
        }
    }

    private void openApp(JSONObject command)
    {
        // Null when the app has no launcher activity, and the command is then dropped.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (null == launch)
        {
            return;
        }
        // Needed because the activity is started from a Service, which has no task for it to join.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch.putExtra(ACTION_KEY, command.optString(ACTION_KEY));
        if (command.has("tid"))
        {
            launch.putExtra("tid", command.optString("tid"));
        }
        if (command.has("mid"))
        {
            launch.putExtra("mid", command.optString("mid"));
        }
        try
        {
            startActivity(launch);
        }
        catch (Throwable t)
        {
            Debug.ex(t, false);
        }
    }
}
