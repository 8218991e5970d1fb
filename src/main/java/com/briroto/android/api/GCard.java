/*
 * A card exposes its members, objects, activity and messages. Changes go through the boolean
 * methods, while addObject and removeObject return nothing.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * A card shared by its members, with invites, custom objects and an activity.
 */
public interface GCard extends GCommon, GEventSink
{
    String getId();
    int getState();
    String getName();
    GCardMember getSelfMember();
    GArray<GCardMember> getMembers();
    GArray<GCardObject> getObjects();
    GCardActivity getActivity();
    GCardMessages getCardMessages();
    boolean updateName(String name);
    /**
     * Sharing and requesting each take a GCardTicket from BrirotoFactory.createCardTicket and have
     * a matching stop call.
     */
    boolean startSharing(GCardTicket ticket);
    boolean stopSharing();
    boolean startRequesting(GCardTicket ticket);
    boolean stopRequesting();
    boolean sendCardInvite(GCardInvite invite);
    boolean deleteMember(GCardMember member);
    void addObject(GCardObject object);
    void removeObject(GCardObject object);
}
