/*
 * Declares the calls through which the engine drives the handoff manager, beyond the public
 * GHandoffManager interface.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GHandoffManager;

/**
 * Internal side of the handoff manager: the instance starts, stops and activates it, and a
 * provider installs itself as the active one through setHandoffProvider.
 */
public interface GHandoffManagerPrivate extends GHandoffManager
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);
    void setHandoffProvider(GHandoffProviderPrivate provider);
}
