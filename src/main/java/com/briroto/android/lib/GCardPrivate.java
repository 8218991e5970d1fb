/*
 * Engine-side card, also an event sink: start and stop bind it to an instance, setters fill server
 * fields, and lookups find members, invites and objects by id. Members, invites and objects each
 * have add and remove methods. Objects have public ones that take GCardObject and Internal ones
 * that take the engine-side type. createEvent posts a typed event with a data primitive and an
 * opaque string, and returns a boolean.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardObject;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;

/**
 * The engine's side of a card: attachment, the fields the server fills in, and the lists.
 */
interface GCardPrivate extends GCard, GEventSink
{
    String getTypeId();
    String getName();
    GCardMember findMemberByMemberId(String memberId);
    GCardInvite findInviteByInviteId(String inviteId);
    GArray<GCardInvite> getInvites();
    GArray<GCardObject> getObjects();
    GCardObject findObjectByObjectId(String objectId);
    void addObject(GCardObject object);
    void removeObject(GCardObject object);
    boolean createEvent(String type, GPrimitive data, String opaque);
    GBrirotoPrivate getBriroto();
    void start(GBrirotoPrivate owner);
    void stop();
    void setInviteCode(String inviteCode);
    String getInviteCode();
    void setId(String id);
    void setTypeId(String typeId);
    void setState(int state);
    void setName(String name);
    void addMember(GCardMemberPrivate member);
    void removeMember(GCardMemberPrivate member);
    void addInvite(GCardInvitePrivate invite);
    void removeInvite(GCardInvitePrivate invite);
    void addObjectInternal(GCardObjectPrivate object);
    void removeObjectInternal(GCardObjectPrivate object);
    void setCreatedTime(long when);
    void setLastModifiedTime(long when);
}
