/*
 * Declares how an instance starts and stops the triggers manager.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTriggersManager;

public interface GTriggersManagerPrivate extends GTriggersManager
{
    void start(GBrirotoPrivate briroto);
    void stop();
}
