/*
 * start takes the instance the service runs with, stop ends the service, and setActive passes on
 * whether it should be active.
 */
package com.briroto.android.hal;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;

/**
 * Starts and stops the SDK's background service along with an instance.
 */
public interface GServiceWrapper extends GCommon
{
    void start(GBriroto briroto);
    void stop();
    void setActive(boolean active);
}
