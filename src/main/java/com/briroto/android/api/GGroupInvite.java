/*
 * Pairs an invite with the name of its group.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * An invite received for a group, with the group's name.
 */
public interface GGroupInvite extends GCommon
{
    String getGroupName();
    GInvite getInvite();
}
