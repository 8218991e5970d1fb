/*
 * Event sink with a single call that claims a pairing code and returns a boolean.
 */
package com.briroto.android.api;

/**
 * Pairs this device with another through a code. Events are of type 17.
 */
public interface GPairingManager extends GEventSink
{
    boolean claimPairingCode(String code);
}
