/*
 * Identifies a provider by id, answers whether it is enabled, available and allowed, and maps an
 * int action to a URI string.
 */
package com.briroto.android.api;

/**
 * A provider that tickets can be handed off to.
 */
public interface GHandoffProvider
{
    String getProviderId();
    boolean isEnabled();
    boolean isHandoffAvailable();
    String getActionUri(int action);
    void allowHandoff();
    boolean isHandoffAllowed();
}
