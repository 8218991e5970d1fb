/*
 * Records a version per item and logs events that carry a type, code, app, cluster, data and an
 * immediately flag.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

public interface GDiagnosticsCollector extends GCommon {
void setVersion(String item, String version);

void logEvent(String eventType, String code, String app, String cluster, GPrimitive data, boolean immediately);
}
