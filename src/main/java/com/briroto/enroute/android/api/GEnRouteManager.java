package com.briroto.enroute.android.api;

import com.briroto.android.api.GBriroto;
import com.briroto.android.toolbox.listener.GSource;

/**
 * Entry point for the SDK, giving access to the session, task, agent, pickup, active-agent, ETA
 * and diagnostics managers.
 */
public interface GEnRouteManager extends GSource
{
/**
 * Specifies which SDK version is being integrated.  Used
 * to control various behaviors.
 *
 * @param manufacturer Name of manufacturer (Android, iOS, etc)
 * @param version SDK version
 */
void setVersion(String manufacturer, String version);

/*!
	Returns the version of the SDK.

	@return Version number string
*/
String getSdkVersion();

//SUBMODULES

boolean start();
void stop();
GBriroto getBriroto();
boolean isActive();
void setActive(boolean active);
boolean isStarted();
GOrganization getOrganization();
String getEnRouteToken();
GAgent getSelfAgent();
GAgent getLoggedInAgent();
boolean isLoginNeeded();

GSessionManager getSessionManager();
GTaskManager getTaskManager();
GAgentManager getAgentManager();
GPickupManager getPickupManager();
GActiveAgentsManager getActiveAgentsManager();
GEtaPlanner getEtaPlanner();
GDiagnosticsCollector getDiagnosticsCollector();

void setDiagnosticDataEnabled(boolean diagnosticsActive);

/**
 * Set minimum logging level for either console or file logging.
 *
 * @param console Minimum logging level for console logging
 * @param file Minimum logging level for file logging
 */
void overrideLoggingLevels(int console, int file);

//==================================================================================================

//BASE

/**
 * Set base url of remote server location.
 *
 * @param baseUrl Remote server location
 */
void setBaseUrl(String baseUrl);


/**
 * Get base url of remote server location.
 *
 */
String getBaseUrl();


/*!
	Used to set the server authentication mode used at login.

	@see AUTH_MODE_NONE
	@see AUTH_MODE_CREDENTIALS
	@see AUTH_MODE_TOKEN

	@param authenticationMode Desired authentication mode
	@see GEnRouteManager.getAuthenticationMode
*/
void setAuthenticationMode(int authenticationMode);
/**
 * Returns one of the AUTH_MODE_* values in EnRouteConstants (0, 1 or 2).
 */
int getAuthenticationMode();

//BASE AGENT

/**
 * Login using url endpoint with a token.
 *
 * @param path LoggedInAgent endpoint path
 * @param token Agent authentication token

 @return success of login
 */
boolean loginWithToken(String path, long token);

/**
 * Pairs with AUTH_MODE_CREDENTIALS. Under AUTH_MODE_TOKEN, loginWithToken is used and session
 * login waits for start.
 */
boolean loginWithCredentials(String username, String password);

/**
 * Logout of current agent session.
 * @param reason LOGOUT_REASON-based value
 */
void logout(int reason);


/**
 * Register a device token for a given platform (gcm/apns)
 *
 * @param deviceToken Device token from platform
 * @param platform "gcm" or "apns"
 */
void registerDeviceToken(String deviceToken, String platform);

/**
 * Handle a push notification.
 */
void handleRemoteNotification(String message);

void refresh();
}
