/*
 * Declares only the app-side callbacks; the gms7 subclass turns the library's callbacks into these
 * through proxies.
 */
package com.briroto.android.hal.gms.common;

import android.os.Bundle;

/**
 * Base of the gms6 and gms7 connection bridges: the app-side callbacks that a Play Services
 * client reports its connection through.
 */
public class GooglePlayServicesClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		/**
		 * The connection ended, or the service went away.
		 */
		void onDisconnected();

		/**
		 * The connection was suspended because the network was lost; the library reconnects on its
		 * own.
		 */
		void onNetworkLost();
	}

	public interface OnConnectionFailedListener {
		/**
		 * Receives the failure wrapped as this package's ConnectionResult, so listeners read only
		 * getErrorCode.
		 */
		void onConnectionFailed(ConnectionResult result);
	}
}
