/*
 * Read-only view of an agent: a numeric id, name, email, the briroto account fields, and string
 * arrays of roles and tags.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

public interface GAgent extends GCommon {
long getId();

String getName();

String getEmail();

String getBrirotoUsername();

String getBrirotoPassword();

String getBrirotoDeviceId();

String getBrirotoAvatarUrl();

GArray<String> getRoles();

GArray<String> getTags();
}
