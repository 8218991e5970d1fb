/*
 * Declares the instance's server link. It is started with an instance and an account, then
 * authenticates. Managers queue endpoints through invokeEndpoint, and posts carry queued requests,
 * buffered locations and remembered events on a timer. setActive and setPaused change how often it
 * posts.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

/**
 * The instance's link to its server: it authenticates the account (auth states: 1 not
 * authenticated, 2 authenticating, 3 authenticated), sends the requests that the managers invoke,
 * uploads the shared locations and polls what is tracked, at a rate that follows the instance's
 * state.
 */
public interface GServerPost
{
    void start(GBrirotoPrivate briroto, GPrimitive account);
    void stop();
    void setActive(boolean active);
    void setPaused(boolean paused);

    void authenticate();
    int getAuthState();
    String getAccessToken();
    /**
     * Replaces the token that the following requests use.
     */
    void updateAccessToken(String token);
    boolean isSslEnabled();
    String getBaseUrl();
    String getUserAgent();

    void invokeEndpoint(GApiEndpoint endpoint, boolean now);
    /**
     * With now set, the endpoint goes out without waiting for the next scheduled post; separate
     * sends it on its own.
     */
    void invokeEndpoint(GApiEndpoint endpoint, boolean now, boolean separate);
    /**
     * Cancels a queued endpoint, with a timeout.
     */
    void cancelEndpoint(GApiEndpoint endpoint, int timeout);

    void doPost();
    /**
     * Posts after a delay instead of at once.
     */
    void doPost(int delay);
    void schedulePost();
    /**
     * Restarts the timer that schedulePost runs on.
     */
    void resetPostTimer();
    boolean isServerPostRateHigh();

    /**
     * Buffers a location with its timestamp until the next post uploads it.
     */
    void addLocation(long timestamp, GLocation location);
    boolean haveLocationsToPost();
    boolean haveDataToPost();
    /**
     * True when an upload has sent only some of the buffered locations.
     */
    boolean areLocationsPartiallyUploaded();

    /**
     * Events accumulate here until sendEvents reports them.
     */
    void rememberEvents(int events);
    void sendEvents();
}
