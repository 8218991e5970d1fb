package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * Settings of the instance: sharing, ticket limits, track trimming, directions and diagnostics.
 */
public interface GConfig extends GEventSink
{
    int getExpireOnArrival();
    int getDeleteAfterComplete();
    boolean isSharingLocation();
    long getTrackTrimLength();
    long getMaximumTicketDuration();
    int getPostRatePeriod();
    int getMaximumNicknameLength();
    long getInviteLifetime();
    boolean setDirectionsProvider(GPrimitive desc);
    GPrimitive getDirectionsProvider();
    void setDiagnosticDataEnabled(boolean enabled);
    boolean isDiagnosticDataEnabled();
}
