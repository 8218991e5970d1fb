/*
 * Read-only view of an organization's configuration. It exposes durations and periods, feature
 * switches, geofence radii, phase settings, routing and voice profiles, the session control mode
 * and branding. Most values come through typed getters; several profiles come back as raw
 * GPrimitive values, and asPrimitive returns the whole configuration in that form.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;

public interface GOrgConfig extends GCommon
{
long getDefaultDuration();
long getStopDuration();
long getEtaQueryPeriod();
boolean shouldAutoFinish();
long getAutoFinishDuration();
boolean areCardsEnabled();
boolean isPhaseSupportEnabled();
long getAutoRefreshPeriod();
boolean shouldAutoRefresh();
boolean shouldShareSpeed();
boolean shouldCompleteArrivedTask();
boolean isDeviceSupportEnabled();
boolean shouldAutoExtend();
boolean shouldKeepLocationAlive();
long getBaseGeofenceRadius();
long getTaskGeofenceRadius();

boolean shouldConfirmDuration();
long getMinimumSessionDuration();
long getActiveSessionTimeout();

/**
 * Returns per-phase settings as a hashtable keyed by String.
 */
GHashtable<String, GPhaseConfig> getPhaseConfigMap();

boolean isRoutingEnabled();
GPrimitive getRoutingProfile();
boolean isVoipEnabled();
GPrimitive getVoipProfile();
GPrimitive getAdvancedXoaProfile();
boolean isSessionModeEnabled();
String getSessionControlMode();
String getBrandingId();
boolean isPickupEnabled();

/**
 * The completion phases form a list of phase strings, while the initial, arrival and final phases
 * below are single values.
 */
GArray<String> getCompletionPhases();

String getInitialPhase();
String getArrivalPhase();
String getFinalPhase();

GPrimitive asPrimitive();
}
