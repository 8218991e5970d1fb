/*
 * Hub through which each internal manager reaches the others: every getter returns one shared
 * service or manager of the instance, and the Private getters give engine-side views of public
 * managers. It also carries instance-wide state such as the prefix, the account profile, the
 * sharing flags and whether posting is allowed.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GSmsProvider;

/**
 * The engine's view of an SDK instance: its context, its internal managers and services, and the
 * location and posting state that they share.
 */
public interface GBrirotoPrivate extends GBriroto
{
    String getPrefix();
    GContextHolder getContextHolder();
    GPrimitive getAccountProfile();
    GServerPost getServerPost();
    GJobQueue getJobQueue();
    GTicketProtocol getTicketProtocol();
    GContentResolver getContentResolver();
    GAvatarUploader getAvatarUploader();
    GNotificationCenter getNotificationCenter();
    GMessageCenter getMessageCenter();
    GCorrectedTime getCorrectedTime();
    GHandlerManager getHandlerManager();
    GDiagnosticsManager getDiagnosticsManager();
    GRecipientsManager getRecipientsManager();
    GMessagesManager getMessagesManager();
    GWifiManager getWifiManager();
    GPlacesManager getPlacesManager();
    GImageCache getImageCache();
    GSmsProvider getSmsProvider();

    GConfigPrivate getConfigPrivate();
    GNetworkManagerPrivate getNetworkManagerPrivate();
    GImageCachePrivate getImageCachePrivate();
    GDirectionsManagerPrivate getDirectionsManagerPrivate();
    GLocationManagerPrivate getLocationManagerPrivate();
    GLinkedAccountsManagerPrivate getLinkedAccountsManagerPrivate();
    GUserManagerPrivate getUserManagerPrivate();
    GHistoryManagerPrivate getHistoryManagerPrivate();
    GBatteryManagerPrivate getBatteryManagerPrivate();
    GTriggersManagerPrivate getTriggersManagerPrivate();
    GCardManagerPrivate getCardManagerPrivate();
    GPoiManagerPrivate getPoiManagerPrivate();

    /**
     * isSharing and isSharingSiblings are two separate sharing flags; okToPost is a third check
     * that covers posting.
     */
    boolean isSharing();
    boolean isSharingSiblings();
    boolean okToPost();
    /**
     * startStopLocation decides again whether location runs, while addLocation and declineLocation
     * each take one GLocation, to accept or refuse it.
     */
    void startStopLocation();
    void addLocation(GLocation location);
    void declineLocation(GLocation location);
    /**
     * The initial nickname and avatar are both passed as strings.
     */
    void applyInitialProfile(String nickname, String avatar);
}
