/*
 * Per-phase settings: three flags for visibility, clearing the ETA and use in the flow, plus a
 * list of metadata primitives.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

public interface GPhaseConfig extends GCommon {
boolean isVisible();

boolean shouldClearEta();

boolean enabledInFlow();

GArray<GPrimitive> getMetadata();
}
