package com.briroto.android.api;

/**
 * The applications that invites can be sent through: whether each is installed, and installing it.
 */
public interface GApplicationsManager extends GEventSink
{
    boolean isInstalled(GApplication application);
    boolean install(GApplication application);
    boolean canSend(GInvite invite);
}
