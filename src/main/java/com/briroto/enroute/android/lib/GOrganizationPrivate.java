/*
 * Adds a setter for the organization's GOrgConfig to the public GOrganization interface.
 */
package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GOrganization;

public interface GOrganizationPrivate extends GOrganization {
    void setConfig(GOrgConfig value);
}
