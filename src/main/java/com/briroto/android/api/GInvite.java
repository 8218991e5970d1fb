/*
 * One invite's recipient data (type, subtype, address, name, brand), its code, url and state, and
 * view times and counts, with the matching viewer lists. Some fields have setters here (brand,
 * visibility, create-only, reference, request ticket) and the rest are read-only. A client-side
 * send is a two-call sequence, and clone and isEqual support copies and comparisons.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * One recipient of a ticket (or of a request), with its code, url, state and viewers.
 */
public interface GInvite extends GCommon
{
    int getType();
    String getSubtype();
    String getAddress();
    String getName();
    void setBrand(String brand);
    void applyBrand(String brand);
    String getBrand();
    void setVisible(boolean visible);
    boolean isVisible();
    boolean isCreateOnly();
    void setCreateOnly(boolean createOnly);
    String getCode();
    String getReference();
    void setReference(String reference);
    String getUrl();
    int getState();
    long getCreatedTime();
    long getLastViewTime();
    int getViewers();
    int getViewing();
    GInviteViewers getViewerUsers();
    GInviteViewers getViewingUsers();
    /**
     * initiateClientSideSend and completeClientSideSend form a pair; the second takes whether the
     * send succeeded, and both return a boolean.
     */
    boolean initiateClientSideSend();
    boolean completeClientSideSend(boolean succeeded);
    String getText();
    void setRequestTicket(GTicket ticket);
    GTicket getRequestTicket();
    GServerError getError();
    GInvite clone();
    boolean isEqual(GCommon rhs);
}
