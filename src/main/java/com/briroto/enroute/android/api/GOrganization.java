/*
 * An organization's data: id, name, admin email, briroto API server and key, moderators as
 * invites, a base place, global and own config, and the whole record as one primitive.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

public interface GOrganization extends GCommon {
GPrimitive asPrimitive();

long getId();

String getName();

String getAdminEmail();

String getBrirotoApiServer();

String getBrirotoApiKey();

GArray<GInvite> getModerators();

GPlace getBaseLocation();

GGlobalConfig getGlobalConfig();

GOrgConfig getConfig();
}
