/*
 * Looks up the library's GoogleApiClient callback interfaces and methods once in init, then builds
 * dynamic proxies of those interfaces that forward to the app's callbacks. The Method fields
 * filled by init are what the proxies compare against, so init must succeed before any create
 * call; otherwise _ConnectionCallbacks is null and create throws. init also readies
 * ConnectionResult and GoogleApiClient and, when the latter is supported, the activity recognition
 * and location wrappers, and it reports success only when all of that ran without throwing.
 */
package com.briroto.android.hal.gms.gms7.common;

import android.os.Bundle;

import com.briroto.android.hal.gms.gms7.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.gms7.location.LocationClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Bridges the library's GoogleApiClient connection callbacks (gms7 and later) to the app's own
 * ones by means of dynamic proxies.
 */
public class GooglePlayServicesClient extends com.briroto.android.hal.gms.common.GooglePlayServicesClient {

    /**
     * The cause onConnectionSuspended reports when the network was lost.
     */
    private static final int CAUSE_NETWORK_LOST = 2;

    public static Class<?> _ConnectionCallbacks = null;
    public static Class<?> _OnConnectionFailedListener = null;

    private static Method onConnectedMethod = null;
    private static Method onConnectionSuspendedMethod = null;
    private static Method onConnectionFailedMethod = null;

    /**
     * True once GoogleApiClient is usable; the location and activity wrappers are set up after
     * it, since they look their calls up by its types.
     */
    public static boolean init() {
        boolean available = false;

        // Any throw skips the rest and leaves available false; fields already assigned keep their
        // values.
        try {
            // Runs first because the onConnectionFailed lookup below needs
            // ConnectionResult._ConnectionResult as its parameter type.
            ConnectionResult.init();
            _ConnectionCallbacks = Class.forName("com.google.android.gms.common.api.GoogleApiClient$ConnectionCallbacks");
            onConnectedMethod = _ConnectionCallbacks.getMethod("onConnected", Bundle.class);
            onConnectionSuspendedMethod = _ConnectionCallbacks.getMethod("onConnectionSuspended", int.class);
            _OnConnectionFailedListener = Class.forName("com.google.android.gms.common.api.GoogleApiClient$OnConnectionFailedListener");
            onConnectionFailedMethod = _OnConnectionFailedListener.getMethod("onConnectionFailed", ConnectionResult._ConnectionResult);
            GoogleApiClient.init();
            if (GoogleApiClient.isSupported()) {
                ActivityRecognitionClient.init();
                LocationClient.init();
                available = true;
            }
        } catch (Throwable t) {
        }

        return available;
    }

    /**
     * Handed to the library in place of its ConnectionCallbacks. A suspension for a lost network
     * becomes onNetworkLost, any other one onDisconnected.
     */
    public static class ConnectionCallbacksProxy implements InvocationHandler {
        private com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks callbacks;

        public static Object create(com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks callbacks) {
            // Uses the library interface's class loader so the proxy class can see that interface.
            return Proxy.newProxyInstance(_ConnectionCallbacks.getClassLoader(), new Class<?>[] { _ConnectionCallbacks }, new ConnectionCallbacksProxy(callbacks));
        }

        private ConnectionCallbacksProxy(com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Calls are told apart by equality with the Method objects found in init.
                if (method.equals(onConnectedMethod)) {
                    callbacks.onConnected((Bundle) args[0]);
                } else if (method.equals(onConnectionSuspendedMethod)) {
                    // Unboxes the cause: 2 gives onNetworkLost, and 1 or any other value gives
                    // onDisconnected.
                    if (CAUSE_NETWORK_LOST == (Integer) args[0]) {
                        callbacks.onNetworkLost();
                    } else {
                        callbacks.onDisconnected();
                    }
                } else {
                    // Other calls, such as hashCode, equals and toString, which the proxy also
                    // routes here, go to the app's object.
                    return method.invoke(callbacks, args);
                }
            } catch (Throwable t) {
            }
            // Also reached when a callback or forwarded call throws, since the catch swallows it;
            // the library then gets null.
            return null;
        }
    }

    public static class OnConnectionFailedListenerProxy implements InvocationHandler {
        private com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener listener;

        public static Object create(com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener listener) {
            return Proxy.newProxyInstance(_OnConnectionFailedListener.getClassLoader(), new Class<?>[] { _OnConnectionFailedListener }, new OnConnectionFailedListenerProxy(listener));
        }

        private OnConnectionFailedListenerProxy(com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener listener) {
            this.listener = listener;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                if (method.equals(onConnectionFailedMethod)) {
                    // Wraps the library's result so the app's listener sees only this package's
                    // ConnectionResult type.
                    listener.onConnectionFailed(new ConnectionResult(args[0]));
                } else {
                    return method.invoke(listener, args);
                }
            } catch (Throwable t) {
            }
            return null;
        }
    }
}
