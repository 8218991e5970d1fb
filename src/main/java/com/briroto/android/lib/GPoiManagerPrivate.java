/*
 * Declares how the POI manager attaches to an instance and syncs with the server on request.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoiManager;

/**
 * The engine's side of the POI manager: attachment and syncing.
 */
interface GPoiManagerPrivate extends GPoiManager
{
    void start(GBriroto briroto);
    void stop();
    void syncWithServer();
}
