/*
 * An abstract error-code holder handed to OnConnectionFailedListener.
 */
package com.briroto.android.hal.gms.common;

/**
 * Why a Play Services connection failed, as the library's ConnectionResult error code.
 */
public abstract class ConnectionResult {

	public abstract int getErrorCode();
}
