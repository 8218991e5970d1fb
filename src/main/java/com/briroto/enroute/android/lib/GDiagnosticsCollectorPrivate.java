/*
 * Extends the public diagnostics collector with start and stop bound to an en-route manager and a
 * context holder, checks of location and push state, per-item version records, version logging,
 * and item logging with a per-item persistence bypass flag.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.enroute.android.api.GDiagnosticsCollector;
import com.briroto.enroute.android.api.GEnRouteManager;

public interface GDiagnosticsCollectorPrivate extends GDiagnosticsCollector {
    boolean start(GEnRouteManager enRouteManager, GContextHolder contextHolder);
    void stop();
    void checkLocationState();
    void checkPushAvailability();
    void setVersion(String item, String version);
    void logVersionInformation();
    void logItem(GPrimitive item, boolean bypassPersist);
}
