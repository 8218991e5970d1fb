/*
 * Event sink for one ticket that mixes read-only state with calls that change it. The setters for
 * request data and the mutators such as modify, extend, clear and expire are separate from the
 * getters, and most mutators return a boolean. Data properties are keyed by a partner id together
 * with a name.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

import java.util.Enumeration;

/**
 * A shared location session: its times, state, invites, destination, track and data properties.
 */
public interface GTicket extends GEventSink, GCommon
{
    String getId();
    boolean isWatching();
    boolean isMine();
    boolean isSibling();
    GPrimitive getVisibility();
    boolean isVisible();
    String getCode();
    String getReference();
    String getName();
    int getState();
    GAppProfile getOwner();
    String getProviderId();
    GPrimitive getProviderData();
    GUser getUser();
    boolean isActive();
    boolean isCompleted();
    GArray<GInvite> getInvites();
    long getDuration();
    long getStartTime();
    long getExpireTime();
    String getMessage();
    GPlace getDestination();
    GTrack getTrack();
    void updateEta(long eta);
    long getEta();
    void updateRoute(GTrack route);
    GTrack getRoute();
    GTravelMode getTravelMode();
    void updateTravelMode(GTravelMode travelMode);
    boolean isSomeoneWatching();

    /**
     * Adding and deleting an invite both return a boolean; the invites are read back through
     * getInvites.
     */
    boolean addInvite(GInvite invite);
    boolean deleteInvite(GInvite invite);

    /**
     * The request fields come in get/set pairs, except the end time, which has a setter only.
     */
    void setRequestEndTime(long endTime);
    void setRequestTicket(GTicket reqTicket);
    GTicket getRequestTicket();
    void setRequestNoReply(boolean noReply);
    boolean getRequestNoReply();
    void setRequestScenario(String scenario);
    String getRequestScenario();

    boolean setVisibility(String locationVisibility, String contextVisibility);
    boolean modify(long duration, String message, GPlace destination);
    boolean extend(long duration);
    boolean clear(boolean clearMessage, boolean clearDestination);
    boolean expire();
    /**
     * appendData, getProperty and getPropertyData take the same partner id and name pair, and
     * getPartnerIds enumerates the partner ids as Long values.
     */
    boolean appendData(long partnerId, String name, GPrimitive val);
    GPrimitive getProperty(long partnerId, String propertyName);
    GDataRow getPropertyData(long partnerId, String propertyName);
    Enumeration<Long> getPartnerIds();
    /**
     * own takes no arguments, while setOwnership supplies a provider id and data that match
     * getProviderId and getProviderData.
     */
    boolean own();
    void setOwnership(String providerId, GPrimitive providerData);
    boolean deleteTicket();
    GTicket clone();
    boolean isEqual(GCommon object);
}
