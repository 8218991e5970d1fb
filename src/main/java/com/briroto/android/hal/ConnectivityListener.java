/*
 * A receiver registered for connectivity broadcasts between start and stop. _connected keeps the
 * last state seen, which lets a regained connection be told apart from any other change. start
 * must run first because it sets the context and that starting state. stop drops the SDK
 * reference, so broadcasts that arrive later do nothing.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Watches the network while the service runs. Each change is handed on to the wifi manager. When
 * the device gets a connection back, the jobs waiting to retry run at once with their back-off
 * reset, and pending posts go out.
 */
class ConnectivityListener extends BroadcastReceiver
{
    public void start(Context context, GBrirotoPrivate briroto)
    {
        _context = context;
        _briroto = briroto;
        _connected = ConnectivityChecker.isConnected(context);
        _context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop()
    {
        try
        {
            _context.unregisterReceiver(this);
        }
        catch (Throwable t)
        {
            // not registered
        }
        _briroto = null;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean connected = ConnectivityChecker.isConnected(context);
        // Only a step from offline to online counts; moving from one connected network to another
        // gives false, so only the wifi read below runs.
        boolean regained = connected && !_connected;
        // Updated before the started check, so the state stays current even while the SDK is
        // stopped.
        _connected = connected;
        if ((null == _briroto) || !_briroto.isStarted())
        {
            return;
        }
        // The wifi network may have changed too.
        _briroto.getWifiManager().readNetwork();
        if (!regained)
        {
            return;
        }
        Debug.log(1, "[ConnectivityListener] Network connection regained");
        _briroto.getJobQueue().retryAll(true);
        _briroto.getServerPost().doPost();
    }

    private Context _context;
    private GBrirotoPrivate _briroto;
    private boolean _connected;
}
