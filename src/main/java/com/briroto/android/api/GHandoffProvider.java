package com.briroto.android.api;

/**
 * A provider that tickets can be handed off to.
 */
public interface GHandoffProvider
{
    String getProviderId();
    boolean isEnabled();
}
