/*
 * Value that pairs a viewer's user id with the time of its last view, as a long.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A user who viewed an invite, and when.
 */
public interface GInviteViewer extends GCommon
{
    String getUserId();
    long getLastViewedTime();
}
