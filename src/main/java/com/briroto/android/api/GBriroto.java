/*
 * The interface an app holds for one SDK instance. start and stop bound its life, getters hand out
 * its managers, and the other methods cover invite codes, tickets, SMS and ETA modes, push tokens
 * and logging. Being a GEventSink, it also takes listeners directly.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;

/**
 * One instance of the SDK, created through BrirotoFactory: its life cycle, its managers, invites,
 * tickets, push and logging settings. Its own events are of types 1 and 65538.
 */
public interface GBriroto extends GEventSink
{
    GHandler getHandler();
    /**
     * GChronoTrigger times are on this clock.
     */
    long getTime();

    /**
     * Returns a GEventSink rather than a result, so callers attach a listener to it.
     */
    GEventSink confirmAccount(String state, GPrimitive properties);
    boolean login(GPrimitive properties);
    boolean logout();
    void start();
    void stop();
    boolean isFirstLaunch();
    boolean isStarted();
    /**
     * Returns an int; SdkExample calls it with true right after start and ignores the result.
     */
    int setActive(boolean active);
    boolean isActive();
    void onLowMemory();
    /**
     * SdkExample polls this until it is non-null before going on.
     */
    String getAccessToken();

    /**
     * Of these, GConfig, GBatteryManager, GGroupManager, GApplicationsManager, GCardManager and
     * GConsentManager are GEventSinks that take their own listeners.
     */
    GConfig getConfig();
    GBatteryManager getBatteryManager();
    GLocationManager getLocationManager();
    GUserManager getUserManager();
    GHistoryManager getHistoryManager();
    GGroupManager getGroupManager();
    GNetworkManager getNetworkManager();
    GLinkedAccountsManager getLinkedAccountsManager();
    GPairingManager getPairingManager();
    GApplicationsManager getApplicationsManager();
    GDirectionsManager getDirectionsManager();
    GTriggersManager getTriggersManager();
    GPlaceSearchEngine getPlaceSearchEngine();
    GHandoffManager getHandoffManager();
    GFavoritesManager getFavoritesManager();
    GCardManager getCardManager();
    GPoiManager getPoiManager();
    GConsentManager getConsentManager();

    String cleanupInviteCode(String code);
    boolean compareInviteCodes(String code1, String code2);
    /**
     * Both overloads return a sink to listen on; the second also takes an invite of settings.
     */
    GEventSink decodeInvite(String inviteCode, int flags);
    GEventSink decodeInvite(String inviteCode, int flags, GInvite settings);
    boolean openUrl(String str, int flags, GInvite settings);
    GArray<String> extractInviteCodes(String message);
    int getInviteAspect(String inviteCode);
    GImage createInviteSnapshot(String inviteCode, GPrimitive primitive, GPrimitive auxiliary);
    GTicket viewTicket(GUserTicket ticket);
    /**
     * Returns a boolean at once; SdkExample then waits until the ticket's id and the invite's code
     * are non-null.
     */
    boolean sendTicket(GTicket ticket);
    void requestTicket(GTicket ticket);

    int canDeviceSendSms();
    void setSmsSendMode(int mode);
    int getSmsSendMode();
    void enableSmsScraping(boolean enabled);
    boolean isSmsScrapingEnabled();
    void setEtaMode(int mode);
    int getEtaMode();
    void setRestoreHistory(boolean restore);
    boolean isHistoryRestored();
    void setHistoryLookback(long lookback);
    long getHistoryLookback();
    void allowSiblingTickets(boolean allow);
    boolean areSiblingTicketsAllowed();
    void enableInviteViewersTracking(boolean enable);
    boolean isInviteViewersTrackingEnabled();
    boolean hasUserAccount();
    void setBrand(String brand);
    String getBrand();
    void enableApplicationsManager(boolean enable);
    boolean isApplicationsManagerEnabled();
    String getBaseUrl();
    String getApiKey();
    void verify();
    String getApiVersion();
    String getApiVersionFull();

    /**
     * Token calls come without a type and with a type string, and the has and unregister calls
     * come in the same two forms.
     */
    void registerDeviceToken(String token);
    void registerDeviceToken(String type, String token);
    void unregisterDeviceToken();
    void unregisterDeviceToken(String type);
    boolean hasValidDeviceToken();
    boolean hasValidDeviceToken(String type);
    void handleRemoteNotification(String jsonPayload);
    void handleRemoteNotification(String jsonPayload, String profilePayload);
    void enablePushEchoing(boolean enable);
    boolean isPushEchoingEbabled();

    void showDebugView();
    /**
     * Sets both levels in one call; the single-level overrides and getters below handle one level
     * each.
     */
    void overrideLoggingLevels(int fileLevel, int debugLevel);
    void overrideDebugLoggingLevel(int level);
    int getDebugLoggingLevel();
    void overrideFileLoggingLevel(int level);
    int getFileLoggingLevel();
    String getLogFile();
    void setBuildName(String name);
    GArray<GEventSink> findSinks(GEventListener listener);
}
