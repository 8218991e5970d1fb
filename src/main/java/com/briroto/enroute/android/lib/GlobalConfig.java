/*
 * Holds one value that is read at construction and never written again, so later changes to the
 * given section never reach getMinSdkBuild.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.enroute.android.api.GGlobalConfig;

/**
 * The organization's "global" section. A missing section gives a minimum SDK build of 0.
 */
class GlobalConfig implements GGlobalConfig {
    public GlobalConfig(GPrimitive global) {
        // A null section skips the read and leaves the field at Java's default for a long.
        if (global != null) {
            _minSdkBuild = global.getLong(StringLookup.str("min_sdk_build"));
        }
    }

    @Override
    public long getMinSdkBuild() {
        return _minSdkBuild;
    }

    private long _minSdkBuild;
}
