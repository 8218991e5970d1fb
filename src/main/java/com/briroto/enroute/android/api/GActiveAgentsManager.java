/*
 * Adds no members to GSource, so it serves only as its own named type.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.toolbox.listener.GSource;

public interface GActiveAgentsManager extends GSource {
}
