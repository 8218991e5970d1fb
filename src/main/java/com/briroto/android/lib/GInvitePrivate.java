/*
 * Declares the engine's side of an invite. It covers attaching the invite to an instance, the
 * setters for the fields the server reports, the linked person, avatar and ticket id, and merging
 * another copy of the invite into this one. It is also GPersistable, so it can be saved.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GServerError;
import com.briroto.android.core.GPersistable;

/**
 * The engine's side of an invite: attachment, the fields the server fills in, and merging.
 */
public interface GInvitePrivate extends GInvite, GPersistable
{
    void setBriroto(GBrirotoPrivate briroto);
    GBrirotoPrivate getBriroto();
    void setState(int state);
    void setType(int type);
    void setSubtype(String subtype);
    void setName(String name);
    void setAddress(String address);
    void setCode(String code);
    void setUrl(String url);
    void setCreatedTime(long createdTime);
    void setLastViewTime(long lastViewTime);
    void setViewers(int viewers);
    void setViewing(int viewing);
    void setMessage(String message);
    String getMessage();
    void setText(String text);
    void setError(GServerError error);
    void setPerson(GPerson person);
    GPerson getPerson();
    void setAvatar(GImage avatar);
    GImage getAvatar();
    void setTicketId(String ticketId);
    String getTicketId();
    /**
     * Takes the instance as a parameter because merged fields may need the engine, for example to
     * resolve users.
     */
    void merge(GBrirotoPrivate briroto, GInvitePrivate invite);
    /**
     * The two flags choose separately whether viewer user records and viewing user records are
     * allocated.
     */
    void allocateViewers(boolean allocViewerUsers, boolean allocViewingUsers);
}
