/*
 * Engine-side config. load reads stored settings for a namespace, base URL and API key, save
 * writes them back, and start and stop bind it to an instance. Everything else is typed getters
 * and setters over one store, exposed whole by getContents: feature flags, accounts and tokens,
 * supported servers, logging, and tuning for posting and accuracy.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GConfig;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;

/**
 * The engine's side of the config: loading and saving, accounts and tokens, server-sent settings,
 * logging, and the flags that the managers keep in it.
 */
public interface GConfigPrivate extends GConfig
{
    void load(GContextHolder holder, String namespace, String baseUrl, String apiKey);
    void save();
    void start(GBrirotoPrivate briroto);
    void stop();
    GPrimitive getContents();
    boolean isFirstLaunch();
    String getDeviceId();

    void setExpireOnArrival(int value);
    void allowSpeedSharing(boolean allow);
    boolean isTrackTrimmingEnabled();
    void setCardsEnabled(boolean enabled);
    boolean areCardsEnabled();
    boolean arePoisEnabled();
    void setTicketSent(boolean flag);
    boolean hasTicketBeenSent();
    void setAccountsLinked(boolean flag);
    boolean areAccountsLinked();
    void setCardCreated(boolean flag);
    boolean isCardPollingEnabled();
    boolean isCardRefreshEnabled();
    void setPoiCreated(boolean flag);
    boolean hasPoiBeenCreated();

    /**
     * The current account is saved as an id with a device id and read back as one primitive;
     * getAccounts returns all stored accounts, and wipeAccounts clears them.
     */
    void saveCurrentAccount(String id, String devId);
    GPrimitive getCurrentAccount();
    void saveCurrentDeviceId(String deviceId);
    GPrimitive getAccounts();
    void wipeAccounts();
    void saveAccessToken(String access, long timestamp);
    /**
     * The access token is saved together with a timestamp, but getAccessToken returns only the
     * token.
     */
    String getAccessToken();

    /**
     * Supported servers arrive as one primitive and are read back as a list of strings, and
     * isServerSupported tests a single URL.
     */
    void setSupportedServers(GPrimitive supportedServers);
    GArray<String> getSupportedServersAndSchemes();
    boolean isServerSupported(String url);
    /**
     * Registration tokens are keyed by a type string, so one token of each type is kept and
     * cleared on its own.
     */
    void saveRegistrationToken(String type, String token);
    String getRegistrationToken(String type);
    void clearRegistrationToken(String type);
    void setConfigLabel(String params);
    String getConfigLabel();
    void saveConfigVersionInfo();
    void setViewerToken(String token);
    String getViewerToken();

    /**
     * Debug and file levels are set from strings but read back as longs.
     */
    long getDebugLevel();
    void setDebugLevel(String strLevel);
    long getFileLevel();
    void setFileLevel(String strLevel);
    void setLogUrl(String url);
    String getLogUrl();
    void setLogUploadFrequency(long frequency);
    long getLogUploadFrequency();

    void setMaximumTicketDuration(long duration);
    void setPostRatePeriod(int period);
    void setMaximumNicknameLength(int length);
    void setForceRefresh(boolean flag);
    boolean shouldForceRefresh();
    boolean useBrirotoProximity();
    void setXoaProfile(GPrimitive config);
    GPrimitive getXoaProfile();
    long getGetRate();
    /**
     * The plugged and stationary options each pair a post-rate flag with an accuracy flag, giving
     * four separate switches.
     */
    void setPostRatePluggedHigh(boolean enabled);
    boolean isPostRatePluggedHigh();
    void setAccuracyPluggedHigh(boolean enabled);
    boolean isAccuracyPluggedHigh();
    void setPostRateStationaryLow(boolean enabled);
    boolean isPostRateStationaryLow();
    void setAccuracyStationaryLow(boolean enabled);
    boolean isAccuracyStationaryLow();
    void setInvitePollPushEnabled(boolean enabled);
}
