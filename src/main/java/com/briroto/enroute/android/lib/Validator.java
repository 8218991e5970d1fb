/*
 * Returns true when the organization's global minimum SDK build is 43 or lower, so 43 passes and
 * 44 fails.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.hal.GContextHolder;
import com.briroto.enroute.android.api.GOrganization;

class Validator
{
    public static boolean checkAppCompat(GOrganization organization, GContextHolder holder) {
        return (43 >= organization.getGlobalConfig().getMinSdkBuild());
    }
}
