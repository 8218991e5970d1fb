/*
 * Declares the package contract for requests and login. It has methods to add or invoke a
 * GApiCall, reach a GJobQueue and its watchdog, and read the stored token, base URL and
 * authentication mode. Two login overloads take either an expire time or a base URI, and there are
 * success and failure callbacks for login and logout. start takes the owning GEnRouteManager and a
 * mode, and the component can be paused.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.lib.GJobQueue;
import com.briroto.enroute.android.api.GEnRouteManager;

public interface GRequestManager extends GCommon {
    void addCall(GApiCall call);
    GJobQueue getJobQueue();
    GStoredToken getStoredToken();
    void invokeCall(GApiCall call);
    boolean isLoginNeeded();
    boolean isExpireTimeValid(long value);
    boolean isPaused();
    boolean isStarted();
    void login(String token, long expireTime);
    void login(String token, String baseUri);
    void loginFailed(String invalidToken);
    void loginSucceeded(String code, long expireTime);
    void logout(int cause);
    void logoutSucceeded(int cause);
    void setPaused(boolean value);
    boolean start(GEnRouteManager enRouteMgr, int mode);
    void startJobQueueWatchdog();
    void stop();
    void stopJobQueueWatchdog();

    String getBaseUrl();
    void setBaseUrl(String value);
    int getAuthenticationMode();
    void setAuthenticationMode(int value);
}
