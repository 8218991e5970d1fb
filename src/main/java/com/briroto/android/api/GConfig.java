/*
 * Setters and getters for the instance's settings. Several values, such as the maximum ticket
 * duration and the invite lifetime, only have getters here.
 */
package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * Settings of the instance: sharing, ticket limits, track trimming, directions and diagnostics.
 */
public interface GConfig extends GEventSink
{
    void setExpireOnArrival(int value);
    int getExpireOnArrival();
    int getDeleteAfterComplete();
    void allowLocationSharing(boolean allow);
    boolean isSharingLocation();
    long getTrackTrimLength();
    long getMaximumTicketDuration();
    int getPostRatePeriod();
    int getMaximumNicknameLength();
    long getInviteLifetime();
    /**
     * Takes the provider as a GPrimitive description and returns a boolean.
     */
    boolean setDirectionsProvider(GPrimitive desc);
    GPrimitive getDirectionsProvider();
    void setDiagnosticDataEnabled(boolean enabled);
    boolean isDiagnosticDataEnabled();
    void setCardsEnabled(boolean enabled);
    void setPoisEnabled(boolean enabled);
}
