/*
 * Looks up the Play Services connection callback interfaces for the gms6 layer and builds dynamic
 * proxies that implement them by forwarding to the library's own callback types. init() must run
 * before any proxy is created, because create() and the dispatch in invoke() read the static
 * classes and methods it fills. It sets up ConnectionResult first, because onConnectionFailed is
 * looked up using that class. It sets up the two gms6 location clients last, so they can use the
 * callback classes as constructor parameter types.
 */
package com.briroto.android.hal.gms.gms6.common;

import android.os.Bundle;

import com.briroto.android.hal.gms.gms6.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.gms6.location.LocationClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class GooglePlayServicesClient extends com.briroto.android.hal.gms.common.GooglePlayServicesClient {

	public static Class<?> _ConnectionCallbacks = null;
	public static Class<?> _OnConnectionFailedListener = null;

	private static Method onConnectedMethod = null;
	private static Method onDisconnectedMethod = null;
	private static Method onConnectionFailedMethod = null;

	public static boolean init() {
		boolean available = false;

		// Any lookup failure ends the chain here, so the later lookups and client setups are
		// skipped and false is returned.
		try {
			ConnectionResult.init();
			_ConnectionCallbacks = Class.forName("com.google.android.gms.common.GooglePlayServicesClient$ConnectionCallbacks");
			onConnectedMethod = _ConnectionCallbacks.getMethod("onConnected", new Class<?>[] { Bundle.class });
			onDisconnectedMethod = _ConnectionCallbacks.getMethod("onDisconnected", (Class<?>[]) null);
			_OnConnectionFailedListener = Class.forName("com.google.android.gms.common.GooglePlayServicesClient$OnConnectionFailedListener");
			onConnectionFailedMethod = _OnConnectionFailedListener.getMethod("onConnectionFailed", new Class<?>[] { ConnectionResult._ConnectionResult });
			ActivityRecognitionClient.init();
			LocationClient.init();
			available = true;
		} catch (Throwable t) {}

		return available;
	}

	public static class ConnectionCallbacksProxy implements InvocationHandler {

		private com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks callbacks;

		public static Object create(com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks callbacks) {
			return Proxy.newProxyInstance(_ConnectionCallbacks.getClassLoader(), new Class[] { _ConnectionCallbacks }, new ConnectionCallbacksProxy(callbacks));
		}

		private ConnectionCallbacksProxy(com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks callbacks) {
			this.callbacks = callbacks;
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			Object result = null;
			try {
				if (m.equals(onConnectedMethod)) {
					callbacks.onConnected((Bundle) args[0]);
				} else if (m.equals(onDisconnectedMethod)) {
					callbacks.onDisconnected();
				} else {
					result = m.invoke(callbacks, args);
				}
			} catch (Throwable t) {}
			return result;
		}
	}

	public static class OnConnectionFailedListenerProxy implements InvocationHandler {

		private com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener listener;

		public static Object create(com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener listener) {
			return Proxy.newProxyInstance(_OnConnectionFailedListener.getClassLoader(), new Class[] { _OnConnectionFailedListener }, new OnConnectionFailedListenerProxy(listener));
		}

		private OnConnectionFailedListenerProxy(com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener listener) {
			this.listener = listener;
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			Object result = null;
			try {
				if (m.equals(onConnectionFailedMethod)) {
					// The raw result object is wrapped so the listener receives the library's
					// ConnectionResult instead of the Play Services type.
					listener.onConnectionFailed(new ConnectionResult(args[0]));
				} else {
					result = m.invoke(listener, args);
				}
			} catch (Throwable t) {}
			return result;
		}
	}
}
