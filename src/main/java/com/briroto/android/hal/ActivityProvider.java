/*
 * Bridges activity recognition to one GActivityListener. registerUpdates builds a broadcast bound
 * to this package, registers a receiver for it and starts connecting. onConnected then asks the
 * client to send updates to that broadcast at the saved interval. removeUpdates undoes these
 * steps, and the connection callbacks only update _connected so that removal knows whether updates
 * were requested.
 */
package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.briroto.android.hal.gms.common.ConnectionResult;
import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.location.ActivityRecognitionResult;
import com.briroto.android.hal.gms.location.DetectedActivity;

/**
 * Activity recognition through Play Services. The client connects asynchronously and updates are
 * requested once it is connected; each update arrives as a broadcast and is handed to the one
 * registered listener. Without Play Services isSupported() is false.
 */
class ActivityProvider implements GActivityProvider,
                       GooglePlayServicesClient.ConnectionCallbacks,
                       GooglePlayServicesClient.OnConnectionFailedListener
{
    /**
     * Used both as the Intent action and as the receiver's filter, so the two always match.
     */
    private static final String ACTIVITY_ACTION = "com.briroto.android.hal.activity.UPDATE";

    public ActivityProvider(Context context)
    {
        _context = context;
    }

    @Override
    public boolean isSupported()
    {
        return GooglePlayServicesUtil.isSupported(_context) && GooglePlayServicesUtil.isActivityRecognitionSupported(_context);
    }

    /**
     * A second call while a client exists is ignored, so the first listener and interval stay in
     * force until removeUpdates.
     */
    @Override
    public void registerUpdates(GActivityListener listener, long intervalMillis)
    {
        if (null != _client)
        {
            return;
        }
        _listener = listener;
        _interval = intervalMillis;

        // setPackage keeps the broadcast inside this app, and request code 0 with
        // FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent.
        Intent intent = new Intent(ACTIVITY_ACTION);
        intent.setPackage(_context.getPackageName());
        _pendingIntent = PendingIntent.getBroadcast(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        _receiver = new ActivityReceiver();
        // The receiver is registered before connecting, so it is already in place when onConnected
        // requests updates.
        _context.registerReceiver(_receiver, new IntentFilter(ACTIVITY_ACTION));

        // The interval is kept in _interval because the request waits for onConnected; if no
        // client comes back, nothing connects and no updates are requested.
        _client = GooglePlayServicesUtil.createActivityRecognitionClient(_context, this, this);
        if (null != _client)
        {
            _client.connect();
        }
    }

    /**
     * Ignores its argument and clears whichever listener is registered.
     */
    @Override
    public void removeUpdates(GActivityListener listener)
    {
        if (null != _client)
        {
            // Updates are removed only when connected, because they are only requested from
            // onConnected.
            if (_connected)
            {
                _client.removeActivityUpdates(_pendingIntent);
            }
            _client.disconnect();
            _client = null;
            _connected = false;
        }
        // The receiver has its own null check, so it is unregistered even when no client was
        // created.
        if (null != _receiver)
        {
            _context.unregisterReceiver(_receiver);
            _receiver = null;
        }
        _listener = null;
    }

    /**
     * Play Services' activity types as the SDK numbers them: 1 in vehicle, 2 on bicycle, 3 on foot
     * (walking and running too), 4 still, 5 tilting, 0 unknown.
     */
    private static int mapActivity(int type)
    {
        // For example, WALKING and RUNNING both give 3, and any type not listed here gives 0.
        switch (type)
        {
            case DetectedActivity.IN_VEHICLE:
                return 1;
            case DetectedActivity.ON_BICYCLE:
                return 2;
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.WALKING:
            case DetectedActivity.RUNNING:
                return 3;
            case DetectedActivity.STILL:
                return 4;
            case DetectedActivity.TILTING:
                return 5;
            default:
                return 0;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        // _connected is set before the request so removeUpdates will remove it; the null check
        // covers a client that removeUpdates has already cleared.
        _connected = true;
        if (null != _client)
        {
            _client.requestActivityUpdates(_interval, _pendingIntent);
        }
    }

    @Override
    public void onDisconnected()
    {
        // Disconnection, network loss and a failed connection only clear the flag; nothing
        // reconnects here, and a later onConnected would request updates again.
        _connected = false;
    }

    @Override
    public void onNetworkLost()
    {
        _connected = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        _connected = false;
    }

    private class ActivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // _listener is read once into a local, so the null check and the call use the same
            // value even if removeUpdates clears the field in between.
            GActivityListener listener = _listener;
            if ((null == listener) || !ActivityRecognitionResult.hasResult(intent))
            {
                return;
            }
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            if (null != result)
            {
                DetectedActivity activity = result.getMostProbableActivity();
                // Only the most probable activity is passed on, with its type mapped through
                // mapActivity and its confidence unchanged.
                listener.activityRecognized(mapActivity(activity.getType()), activity.getConfidence());
            }
        }
    }

    private Context _context;
    /**
     * Non-null only between a registerUpdates that created a client and the next removeUpdates,
     * which is why registerUpdates checks it first.
     */
    private ActivityRecognitionClient _client;
    private GActivityListener _listener;
    private long _interval;
    private PendingIntent _pendingIntent;
    private ActivityReceiver _receiver;
    /**
     * True only between onConnected and the next disconnection, network loss, failure or
     * removeUpdates.
     */
    private boolean _connected;
}
