/*
 * Global settings; the only one exposed is the minimum SDK build.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.core.GCommon;

public interface GGlobalConfig extends GCommon {
long getMinSdkBuild();
}
