/*
 * Event sink for one user: its id and self flag, nickname, avatar image, location and tickets,
 * with lookups of the active ticket and of a ticket by invite code. setNickname, setAvatar and
 * modify change the profile and return a boolean, and isUploadingAvatar reports the avatar upload.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLocation;

/**
 * A user: the local one (self) or one whose tickets are watched.
 */
public interface GUser extends GEventSink, GCommon
{
    String getId();
    boolean isSelf();
    String getNickname();
    GImage getAvatar();
    GLocation getLocation();
    GTicket getActive();
    GTicket getActiveStandalone();
    GArray<GTicket> getTickets();
    GTicket findTicketByInviteCode(String text);
    boolean setNickname(String nickname);
    boolean setAvatar(GDrawable drawable);
    boolean modify(String nickname, GDrawable drawable);
    boolean isUploadingAvatar();
    boolean stopWatching();
}
