/*
 * A group lists its members, sends invites with a message, and is left through leave.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * A named group whose members share their locations.
 */
public interface GGroup extends GCommon, GEventSink
{
    String getId();
    int getState();
    String getName();
    GArray<GGroupMember> getMembers();
    boolean send(GInvite invite, String message);
    void leave();
}
