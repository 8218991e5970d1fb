/*
 * Event sink that holds the current GInviteViewer list, read as a GArray; it adds only that one
 * getter.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * The viewers of an invite. Listeners hear of added, removed and cleared viewers.
 */
public interface GInviteViewers extends GEventSink, GCommon
{
    GArray<GInviteViewer> getViewers();
}
