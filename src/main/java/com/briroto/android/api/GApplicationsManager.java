/*
 * Switched on and off through GBriroto.enableApplicationsManager; canSend answers per invite, and
 * listeners attach through GEventSink.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * The applications that invites can be sent through: whether each is installed, and installing it.
 */
public interface GApplicationsManager extends GEventSink
{
    GArray<GApplication> getApplications();
    boolean isInstalled(GApplication application);
    boolean install(GApplication application);
    boolean canSend(GInvite invite);
}
