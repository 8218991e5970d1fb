/*
 * A read-only view of a stored access token and its authentication mode, as returned by
 * TokenStorage.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;

public interface GStoredToken extends GCommon {
    String getToken();
    int getAuthenticationMode();
}
