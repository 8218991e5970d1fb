/*
 * Event sink that reports the current GHandoffProvider and lets callers override one provider's
 * config by id, force a provider with a profile, or turn handoff off.
 */
package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * Chooses the provider that tickets are handed off to. Events are of type 12.
 */
public interface GHandoffManager extends GEventSink
{
    GHandoffProvider getHandoffProvider();
    void overrideProviderConfig(String providerId, GPrimitive config);
    boolean forceHandoffProvider(String providerId, GPrimitive profile);
    boolean disableHandoffProvider();
}
