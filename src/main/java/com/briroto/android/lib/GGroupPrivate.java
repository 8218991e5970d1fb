/*
 * Engine-side group, also an event sink: setters fill server fields, members are added, removed or
 * merged, and tracking starts for a duration and stops with a reason.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGroup;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;

/**
 * The engine's side of a group: attachment, the fields the server fills in, members and storage.
 */
interface GGroupPrivate extends GGroup, GEventSink
{
    GGroupMember findMemberByUserId(String userId);
    void setBriroto(GBrirotoPrivate briroto);
    GBrirotoPrivate getBriroto();
    void setId(String groupId);
    void setState(int state);
    void setName(String name);
    /**
     * eventsNext is a long position kept on the group and read back by getEventsNext.
     */
    void setEventsNext(long eventsNext);
    long getEventsNext();
    void addMember(GGroupMemberPrivate member);
    void removeMember(GGroupMemberPrivate member);
    void mergeMembers(GVector<GGroupMemberPrivate> members);
    /**
     * Two single-member merge forms: one merges src into dest, the other gives a member a new
     * invite code.
     */
    void mergeMember(GGroupMemberPrivate dest, GGroupMemberPrivate src);
    void mergeMember(GGroupMemberPrivate member, String newInviteCode);
    void startTracking(int duration);
    void stopTracking(int reason);
    /**
     * encode writes the group into a primitive, shaped by flags, and decode reads one back.
     */
    void encode(GPrimitive output, int flags);
    void decode(GPrimitive input);
}
