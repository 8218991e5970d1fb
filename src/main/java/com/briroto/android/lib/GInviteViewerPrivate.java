/*
 * Declares the one setter the engine needs on a viewer record.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInviteViewer;

/**
 * A viewer record whose last viewed time can move forward.
 */
interface GInviteViewerPrivate extends GInviteViewer
{
    void setLastViewedTime(long lastViewedTime);
}
