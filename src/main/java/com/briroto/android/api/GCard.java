package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * A card shared by its members, with invites, custom objects and an activity.
 */
public interface GCard extends GCommon
{
    String getId();
    int getState();
    GCardMember getSelfMember();
    GArray<GCardMember> getMembers();
    GCardActivity getActivity();
    GCardMessages getCardMessages();
}
