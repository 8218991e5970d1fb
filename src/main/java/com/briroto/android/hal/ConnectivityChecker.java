/*
 * Reports whether a network is up, using the active network of the given context or the app's
 * context. It answers true whenever the state cannot be read, so that callers go on and try to
 * connect.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection.
 */
class ConnectivityChecker
{
    /**
     * Checks the app's context; before the SDK has one, the network is taken to be there and the
     * connection attempt itself decides.
     */
    public static boolean isConnected()
    {
        Context context = AndroidContextHolder.getAppContext();
        return (null == context) || isConnected(context);
    }

    public static boolean isConnected(Context context)
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network means offline, and an active network that is still connecting also
            // counts as offline.
            return (null != info) && info.isConnected();
        }
        catch (Throwable t)
        {
            // Without ACCESS_NETWORK_STATE the state cannot be read; let the attempt decide.
            return true;
        }
    }
}
