/*
 * HalFactory.createInvocationAgent builds the Android version, which reads each intent's package
 * and data URI to decide what to check or open.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Finds, installs and launches other apps through intents. Each call returns whether it worked.
 */
public interface GInvocationAgent extends GCommon
{
    boolean isInstalled(GIntent intent);
    boolean install(GIntent intent);
    boolean startActivity(GIntent intent);
    boolean sendBroadcast(GIntent intent);
}
