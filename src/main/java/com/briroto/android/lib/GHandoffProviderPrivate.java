/*
 * Declares what every handoff provider answers to the manager: it has a lifecycle, receives a
 * profile and reports its config, and says through isForceable whether it can be switched on and
 * off by force.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.core.GPrimitive;

/**
 * What the handoff manager needs from each provider it holds. activateProvider and
 * deactivateProvider are called only on forceable providers.
 */
public interface GHandoffProviderPrivate extends GHandoffProvider
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);
    void setProfile(GPrimitive profile);
    GPrimitive getConfig();
    /**
     * The manager checks this before calling activateProvider or deactivateProvider.
     */
    boolean isForceable();
    void activateProvider();
    void deactivateProvider();
}
