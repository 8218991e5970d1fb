/*
 * Lets the library merge another agent into this one and set its avatar url.
 */
package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GAgent;

public interface GAgentPrivate extends GAgent {
    void merge(GAgent agent);
    void setBrirotoAvatarUrl(String url);
}
