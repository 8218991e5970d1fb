/*
 * Engine-side directions manager: start and stop bind it, and three flags set whether it is
 * active, whether ETA is enabled and whether it is paused.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDirectionsManager;

public interface GDirectionsManagerPrivate extends GDirectionsManager
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);
    void setEtaEnabled(boolean enabled);
    void setPaused(boolean paused);
}
