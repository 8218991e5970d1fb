package com.briroto.enroute.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.GUserMessage;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.EnRouteEvents;
import com.briroto.enroute.android.api.GActiveAgentsManager;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GAgentManager;
import com.briroto.enroute.android.api.GDiagnosticsCollector;
import com.briroto.enroute.android.api.GEtaPlanner;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GPickupManager;
import com.briroto.enroute.android.api.GSessionManager;
import com.briroto.enroute.android.api.GTaskManager;

/**
 * Entry point for all public APIs.
 * A single EnRouteManager will appropriately respond to login, bootstrap, API, and state changes.
 * GEnRouteListener callbacks should be used to respond to many of these events.
 */
/*package*/ class EnRouteManager implements GEnRouteManagerPrivate {

    /* GEnRouteManagerPrivate implementation. */

    //--------------------------------------------------------------------------------------
	/**
	 * Returns the version of the SDK.
     *
	 * @return 	a String representing the SDK version
	 */
    @Override
    public String getSdkVersion() {
        // The version is assembled from its three parts, 2, '.', 12, '.', 43, which gives
        // "2.12.43". That is seven characters, within the initial capacity of 10.
        StringBuilder sb = new StringBuilder(10);
        sb.append(2);
        sb.append('.');
        sb.append(12);
        sb.append('.');
        sb.append(43);
        return sb.toString();
    }

    //--------------------------------------------------------------------------------------
	/**
	 * Sends application name and version to EnRoute
     *
	 * @param name - application name
     * @param version - application version
	 */
    @Override
    public void setVersion(String name, String version) {
        GDiagnosticsCollectorPrivate diagnosticsCollector = (GDiagnosticsCollectorPrivate)getDiagnosticsCollector();
        diagnosticsCollector.setVersion(name, version);
    }

    //--------------------------------------------------------------------------------------
	/**
	 * Sets the base URL for all enroute API calls.
     *
	 * @param baseUrl 	base URL for all enroute API calls
	 */
    @Override
    public void setBaseUrl(String baseUrl) {
        if (baseUrl == null) {
            Helpers.log(4, Helpers.staticString("EnRouteManager setBaseUrl() failed: baseUrl must not be null"));
            return;
        }

        if (isStarted() == true) {
            Helpers.log(4, Helpers.staticString("EnRouteManager setBaseUrl() failed: EnRouteManager already started"));
            return;
        }

        GRequestManager requestManager = getRequestManager();
        requestManager.setBaseUrl(baseUrl);
    }

    //--------------------------------------------------------------------------------------
	/**
	 * Returns the base URL for all enroute API calls.
     *
	 * @return 	the base URL for all enroute API calls
	 */
    @Override
    public String getBaseUrl() {
        GRequestManager requestManager = getRequestManager();
        return requestManager.getBaseUrl();
    }

    //--------------------------------------------------------------------------------------
	/**
	 * Sets the desired authentication mode for the application to be one of the GEnRouteConstant.AUTH_MODE* values.
     *
	 * @param mode 	Authentication mode to set
	 */
    @Override
    public void setAuthenticationMode(int mode) {
        if (isStarted() == true) {
            Helpers.log(4, Helpers.staticString("EnRouteManager setAuthenticationMode() failed: EnRouteManager already started"));
            return;
        }

        _authMode = mode;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Gets the desired authentication mode for the application to be one of the GEnRouteConstant.AUTH_MODE* values.
     *
     * @return  Authentication mode
     */
    @Override
    public int getAuthenticationMode() {
        return _authMode;
    }

    //--------------------------------------------------------------------------------------
	/**
	 * This method will register application using EnRoute service to receive push notifications.
     *
	 * @param deviceToken 	user or android device push token
	 * @param notificationGroup 	app provided notification group
	 */
    @Override
    public void registerDeviceToken(String deviceToken, String notificationGroup) {
        _briroto.registerDeviceToken(deviceToken, notificationGroup);
    }

    //--------------------------------------------------------------------------------------
	/**
	 * This method should be called when user presses on the status bar notification.
     *
	 * @param data 	extra data that will be used to determine the reason behind notification and how to react to the user interacting with it
	 */
    @Override
    public void handleRemoteNotification(String data) {
        if (isStarted() == false) {
            Helpers.log(3, Helpers.staticString("EnRouteManager handleRemoteNotification() not processed: EnRouteManager not started"));
            return;
        }

        // Queued requests are retried before the notification is passed to Briroto. Nothing
        // happens before start.
        getRequestManager().getJobQueue().retryAll(false);

        _briroto.handleRemoteNotification(data);
    }

    //--------------------------------------------------------------------------------------
    /**
     * Returns whether a login is needed before the GEnRouteManager can sync data.
     *
     * @return true or false
     */
    @Override
    public boolean isLoginNeeded() {
        GRequestManager requestManager = getRequestManager();
        return requestManager.isLoginNeeded();
    }

    //--------------------------------------------------------------------------------------
    /**
     * Developers should call loginWithCredentials after ensuring the GEnRouteManager state
     * is appropriate and after receiving a authenticationNeeded callback.
     *
     * @param username  EnRoute username
     * @param password  EnRoute password 
     * @return true or false
     */
    @Override
    public boolean loginWithCredentials(String username, String password) {
        if (isStarted() == false) {
            Helpers.log(4, Helpers.staticString(" EnRouteManagerloginWithCredentials() failed: EnRouteManager not started"));
            return false;
        }
        else if (_loginAvailable == false) {
            Helpers.log(4, Helpers.staticString("EnRouteManager loginWithCredentials() failed: Must peform logout first"));
            return false;
        }
        else if (1 != this.getAuthenticationMode()) {
            Helpers.log(4, Helpers.staticString("EnRouteManager loginWithCredentials() failed: Authentication Mode not set to AUTH_MODE_CREDENTIALS"));
            return false;
        }

        // Further login calls are rejected from here until logoutInternal or requestUpdatedToken
        // sets the flag back to true.
        _loginAvailable = false;

        // Start the watchdog to peridically check jobQueue for hung jobs
        getRequestManager().startJobQueueWatchdog();

        getRequestManager().login(username, password);

        return true;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Developers should call loginWithToken after ensuring the GEnRouteManager state
     * is appropriate and after receiving a authenticationNeeded callback.
     *
     * @param token  EnRoute token
     * @param expireTime  token expiry time
     * @return true or false
     */
    @Override
    public boolean loginWithToken(String token, long expireTime) {
        if (isStarted() == false) {
            Helpers.log(4, Helpers.staticString("EnRouteManager loginWithToken() failed: EnRouteManager not started"));
            return false;
        }
        else if (_loginAvailable == false) {
            Helpers.log(4, Helpers.staticString("EnRouteManager loginWithToken() failed: Must peform logout first"));
            return false;
        }
        else if (2 != this.getAuthenticationMode()) {
            Helpers.log(4, Helpers.staticString("EnRouteManager loginWithToken() failed: Authentication Mode not set to AUTH_MODE_TOKEN"));
            return false;
        }
        else if (Helpers.isEmpty(token)) {
            Helpers.log(4, Helpers.staticString("EnRouteManager loginWithToken() failed: Token is empty"));
            // An empty token, or an expiry the request manager rejects, ends the session through
            // logoutInternal with reason 4. This reopens login and, while started, asks the server
            // to log out.
            logoutInternal(EnRouteConstants.LOGOUT_REASON_INVALID_TOKEN);
            return false;
        }
        else if (getRequestManager().isExpireTimeValid(expireTime) == false) {
            Helpers.log(4, Helpers.staticString("EnRouteManager loginWithToken() failed: expire_time is too soon"));
            logoutInternal(EnRouteConstants.LOGOUT_REASON_INVALID_TOKEN);
            return false;
        }

        _loginAvailable = false;

        getRequestManager().login(token, expireTime);

        return true;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Once properly logged in (as perceived by the GEnRouteManager), developers should then begin an initial sync of data,
     * which loads the organization and agent profiles.
     */

    
    @Override
    public void beginInitialSync() {
        // Start the watchdog to periodically check jobQueue for hung jobs
        getRequestManager().startJobQueueWatchdog();

        loadOrgAndAgent();
    }
    
    //--------------------------------------------------------------------------------------
    
    /**
     * When no updates are possible, or the agent has shown an intent to end work for the day, developers should initiate a logout.
     * Location tracking and data syncing will cease.
     * A logged out event will be broadcasted when the logout succeeds.
     *
     * @param reason one of the GEnRouteConstants.LOGOUT_REASON_* values
     */
    @Override
    public void logout(int reason) {
        if (isStarted() == false) {
            // Not eligible for logout without a started GEnRouteManager
            Helpers.log(4, Helpers.staticString("EnRouteManager logout() failed: EnRouteManager must be started to peform logout"));
            return;
        }
        else if (this.isLoginNeeded() == true) {
            // Agent already logged out.  Ignore.
            Helpers.log(3, Helpers.staticString("EnRouteManager logout() failed: Agent is already logged out"));
            // Logout is ignored when the request manager already needs a login.
            return;
        }

        logoutInternal(reason);
    }

    //--------------------------------------------------------------------------------------
        
    private void logoutInternal(int reason) {

    	// Allow login again
        _loginAvailable = true;

        // _loginAvailable is reopened before the server logout completes. The actual stop happens
        // later, in logoutSucceeded.
        _briroto.unregisterAllDeviceTokens();

        // Perform logout only if started
        if (_started == true) {
            performLogout(reason);
        }
        
    }
    
    //--------------------------------------------------------------------------------------
    
    /**
     * Developers should initiate the start of the GEnRouteManager during application startup at an appropriate place (often in the onCreate() of the Activity using the GEnRouteManager).
     * Upon successful start, a started event will be broadcast by the EnRouteManager.
     *
     * @return true or false
     */

    
    @Override
    public boolean start() {    	
    	Helpers.log(3, Helpers.staticString("EnRouteManager start()"));

        if (isStarted() == true) {
            // No update to the state is necessary here.  Just ignore the call.
            Helpers.log(3, Helpers.staticString("EnRouteManager failed to start: EnRouteManager is already started"));
            // A repeated start changes nothing and returns false.
            return false;
        }
        else if (_commonSource == null) {
            // Internal structures of the GEnRouteManager must have been destroyed by a previous stop.
            // Developers should instantiate a new GEnRouteManager
            Helpers.log(4, Helpers.staticString("EnRouteManager failed to start: Cannot re-use the same instance of EnRouteManager after it is stopped"));
            // A stopped instance has no _commonSource, so a new EnRouteManager must be built
            // instead.
            return false;
        }

        /* Check auth mode */
        if (EnRouteConstants.AUTH_MODE_NONE == _authMode && this.getRequestManager().isLoginNeeded())
        {
            // Auth mode 0, the value set in the constructor, only blocks start when no stored
            // token can be resumed.
            Helpers.log(4, Helpers.staticString("EnRouteManager failed to start: Authentication Mode must be set first"));
            return false;
        }

        // _started is set before the subsystems start because the manager getters called from
        // startEventLoggerIfNeeded only start a manager when isStarted() is true. The started
        // event is then sent before authenticationNeeded or the initial sync, so listeners always
        // see started first.
        _started = true;

        startEventLoggerIfNeeded();

        // Start gathering diagnostics
        ((GDiagnosticsCollectorPrivate)getDiagnosticsCollector()).start(Helpers.wrapThis(this), _contextHolder);

        // Start http communications layer
        GRequestManager requestManager = getRequestManager();
        requestManager.start(Helpers.wrapThis(this), _authMode);

        // Announce we started
        this.started();

        /* Update the auth mode */        
        if (this.getRequestManager().isLoginNeeded()) {
            // With no stored session, the app is asked to authenticate. requestUpdatedToken
            // reopens _loginAvailable so the next login call is accepted.
            this.requestUpdatedToken();
        } else {
            // A stored token lets startup skip login. The auth mode comes from the token, which is
            // why start() accepts auth mode 0 in this case. Further login calls are blocked until
            // a logout, and the profile sync begins at once.
            GStoredToken storedToken = this.getRequestManager().getStoredToken();
            
            this.getRequestManager().setAuthenticationMode(storedToken.getAuthenticationMode());
            _loginAvailable = false;
            beginInitialSync();
        }

        return true;
    }

    //--------------------------------------------------------------------------------------
    /**
     * stop() can be called when the application does not wish to receive GEnRouteListener callbacks anymore.
     *
     * A stop will call the stop() methods for the appropriate managers and will cleanup sessions related to the previously logged in user.
     *
     * Upon stop() completion, a stopped event is broadcasted by the GEnRouteManager.
     */
    @Override
    public void stop() {
        stopInternal(false);
    }

    //--------------------------------------------------------------------------------------

    private void stopInternal(boolean updatedAuthenticationMode) {
        if (isStarted() == false) {
            Helpers.log(3, Helpers.staticString("EnRouteManager failed to stop: already stopped"));
            return;
        }

        // We need to stop the EventLogger first to let it do its last logs
        stopEventLogger();

        // Immediately stop RequestManager
        if (_requestManager != null) {
            // The event logger was detached just above, while these fields still pointed at the
            // managers. stopEventLogger only detaches from non-null fields, so nulling the
            // managers first would leave it attached.
            _requestManager.stop();
            _requestManager = null;
        }

        // Immediately stop SessionManager
        if (_sessionManager != null) {
            _sessionManager.stop();
            _sessionManager = null;
        }

        // Immediately stop PickupManager
        if (_pickupManager != null) {
            _pickupManager.stop();
            _pickupManager = null;
        }

        // Immediately stop TaskManager
        if (_taskManager != null) {
            _taskManager.stop();
            _taskManager = null;
        }

        // Immediately stop AgentManager
        if (_agentManager != null) {
            _agentManager.stop();
            _agentManager = null;
        }

        // Immediately stop ActiveAgentsManager
        if (_activeAgentsManager != null) {
            _activeAgentsManager.stop();
            _activeAgentsManager = null;
        }

        // Immediately stop EtaPlanner
        if (_etaPlanner != null) {
            _etaPlanner.stop();
            _etaPlanner = null;
        }

        // Immediately stop DiagnosticsCollector
        if (_diagnosticsCollector != null) {
            _diagnosticsCollector.stop();
            _diagnosticsCollector = null;
        }

        // Finish stopping Briroto subsystem
        teardownBriroto(updatedAuthenticationMode);

        // _started is cleared before the stopped event so listeners see isStarted() as false. The
        // event is sent before _commonSource is nulled because eventsOccurred drops everything
        // once it is null.
        _started = false;

        // Send stopped event
        this.stopped();

        // Cleanup internal structures
        CommonSource.removeAllListeners(_commonSource);
        // After this the instance cannot be restarted. start() refuses when _commonSource is null,
        // and listener add and remove return false.
        _commonSource = null;
        _organization = null;
        _agent = null;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Will return true if the EnRoute Lib is started, false otherwise.
     *
     * @return true if started
     */
    @Override
    public boolean isStarted() {
        return _started;
    }

    //--------------------------------------------------------------------------------------
    /**
     * See {@link GEnRouteManager#setActive(boolean)}.
     * @param active if true, this will attempt to trigger true adaptive state behavior in Briroto subsystem.  Otherwise, will revert to default foreground/server defined operating state
     */
    @Override
    public void setActive(boolean active) {
        // Keep track of number of references
        _activeReferences += active ? 1 : -1;
        // Active state is reference counted. For example, true, true, false leaves the count at 1
        // and the state active, and one more false brings it to 0 and inactive. A surplus false is
        // clamped back to 0 and repeats the inactive calls.
        if (_activeReferences <= 0) {
            // make sure reference is non-negative, and set to inactive.
            _activeReferences = 0;
            _briroto.setBrirotoActive(false);
            if (isStarted() == true) {
                getRequestManager().getJobQueue().setActive(false);
            }
            if(_periodicRefresher != null) {
                _periodicRefresher.disable();
            }
        }
        else if (_activeReferences == 1 && active == true) {
            // foreground transition
            _briroto.setBrirotoActive(true);
            // getRequestManager() builds a request manager on demand, so the started check avoids
            // creating one just to toggle its job queue. This branch runs only on the call that
            // moves the count from 0 to 1.
            if(isStarted() == true) {
                getRequestManager().getJobQueue().setActive(true);
            }
            if(_periodicRefresher != null) {
                _periodicRefresher.enable();
            }
        }
    }

    //--------------------------------------------------------------------------------------
    /**
     * Will return whether the core is in an active state
     *
     * @return true if active
     */
    @Override
    public boolean isActive() {
        return (_activeReferences > 0);
    }

    //--------------------------------------------------------------------------------------

    @Override
    public void refresh() {
        // If EnRouteManager has not started or is missing org / agent or needs login, do not perform refresh
        if (this.isStarted() == false || _organization == null || _agent == null || this.isLoginNeeded() == true) {
            // Refreshing is skipped until started, with both profiles loaded and no login pending.
            return;
        }

        GOrgConfig orgConfig = _organization.getConfig();

        if (orgConfig.isSessionModeEnabled() == true) {
            // Session mode and task mode are exclusive. Pickups are refreshed in addition when
            // enabled.
            getSessionManager().refresh();
        }
        else {
            getTaskManager().refresh();
        }

        if (orgConfig.isPickupEnabled()) {
            getPickupManager().refresh();
        }
    }

    //--------------------------------------------------------------------------------------
    /**
     * Retrieves a {@link GOrganization} associated with the currently logged in user.
     *
     * @return {@link GOrganization} associated with the currently logged in user
     */
    @Override
    public GOrganization getOrganization() {
        return _organization;
    }

    //--------------------------------------------------------------------------------------
     /**
      * Retrieves a {@link GAgent} representing the currently logged in EnRoute agent.
      * May be used in startup activities to attribute notifications to the logged in {@link GAgent}.
	  * @return {@link GAgent} of the currently logged in agent
      */
    @Override
    public GAgent getSelfAgent() {
        return _agent;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Retrieves a {@link GAgent} representing the currently logged in EnRoute agent.
     * May be used in startup activities to attribute notifications to the logged in {@link GAgent}.
     * @return {@link GAgent} of the currently logged in agent
     */
    @Override
    public GAgent getLoggedInAgent() {
        return this.getSelfAgent();
    }

    //--------------------------------------------------------------------------------------
    /**
	 *  Gets a singleton {@link GTaskManager} used to interact with underlying EnRoute API for a given Task.  {@link GTask}s are retrieved from this class.
     *
	 *  @return     singleton {@link GTaskManager} 
     */
    @Override
    public GTaskManager getTaskManager()
    {
        if (_taskManager == null)
        {
            _taskManager = new TaskManager(Helpers.wrapThis(this));
        }

        // The manager is created on first access, and calling the getter also starts it once
        // EnRouteManager and its Briroto engine (which the card messages listener needs) have started.
        if (isStarted() == true && _briroto.getBriroto() != null && _taskManager.isStarted() == false) {
            _taskManager.start();
        }

        return _taskManager;
    }

    //--------------------------------------------------------------------------------------
    /**
     *  Gets a singleton {@link GAgentManager}.  {@link GAgent}s are retrieved from this class.
     *  @return     singleton {@link GAgentManager}
     */
    @Override
    public GAgentManager getAgentManager()
    {
        if (_agentManager == null)
        {
            _agentManager = new AgentManager(Helpers.wrapThis(this));
        }

        // Starting needs the organization, so before the org profile loads the manager is returned
        // unstarted. A later call starts it.
        if (isStarted() == true && _organization != null && _agentManager.isStarted() == false)
        {
            _agentManager.start(_organization);
        }

        return _agentManager;
    }

    //--------------------------------------------------------------------------------------
    /**
     *  Gets a singleton {@link GSessionManager}.  {@link GSession}s are retrieved from this class.
     *  @return     singleton {@link GSessionManager}
     */
    @Override
    public GSessionManager getSessionManager()
    {
        if (_sessionManager == null)
        {
            _sessionManager = new SessionManager(Helpers.wrapThis(this));
        }

        // The session manager starts only when the org config enables session mode. Otherwise it
        // stays created but stopped.
        if (isStarted() == true && _organization != null && _organization.getConfig().isSessionModeEnabled() == true && _sessionManager.isStarted() == false)
        {
            _sessionManager.start();
        }

        return _sessionManager;
    }

    //--------------------------------------------------------------------------------------
    /**
     *  Gets a singleton {@link GActiveAgentsManager}.  To listen to active agent events, add a listener to the returned manager.
     *  @return     singleton {@link GActiveAgentsManager}
     */
    @Override
    public GActiveAgentsManager getActiveAgentsManager()
    {
        if (_activeAgentsManager == null)
        {
            _activeAgentsManager = new ActiveAgentsManager(Helpers.wrapThis(this));
        }

        if (isStarted() == true && _organization != null && _activeAgentsManager.isStarted() == false)
        {
            _activeAgentsManager.start(_organization);
        }

        return _activeAgentsManager;
    }

    //--------------------------------------------------------------------------------------
    /**
     *  Gets a singleton {@link GEtaPlanner}.
     *  @return     singleton {@link GEtaPlanner}
     */
    @Override
    public GEtaPlanner getEtaPlanner()
    {
        if (_etaPlanner == null)
        {
            _etaPlanner = new EtaPlanner(Helpers.wrapThis(this));
        }

        // The ETA planner is created here but never started by this class.
        return _etaPlanner;
    }

    //--------------------------------------------------------------------------------------

    @Override
    public GRequestManager getRequestManager() {
        // Created on demand. After stop nulls it, the next call builds a fresh one.
        if (_requestManager == null) {
            _requestManager = new RequestManager(_contextHolder);
        }
        return _requestManager;
    }

    //--------------------------------------------------------------------------------------

    @Override
    public GDiagnosticsCollector getDiagnosticsCollector() {
        if (_diagnosticsCollector == null) {
            _diagnosticsCollector = new DiagnosticsCollector();
        }
        return _diagnosticsCollector;
    }

    //--------------------------------------------------------------------------------------
    /**
     *  Gets a singleton {@link GPickupManager}.
     *  @return     singleton {@link GPickupManager}
     */
    @Override
    public GPickupManager getPickupManager()
    {
        if (_pickupManager == null)
        {
            _pickupManager = new PickupManager(Helpers.wrapThis(this));
        }

        // The pickup manager starts only when pickups are enabled in the org config.
        if (isStarted() == true && _organization != null && _organization.getConfig().isPickupEnabled() == true && _pickupManager.isStarted() == false)
        {
            _pickupManager.start();
        }

        return _pickupManager;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Returns memory representation of briroto session.
     *
     * @return framework reference to briroto session
     */
    @Override
    public GBriroto getBriroto()
    {
        // Return go briroto object
        return _briroto.getBriroto();
    }

    //--------------------------------------------------------------------------------------
    /**
     * Sets debug and client logging levels.
     *
     * @param logLevel
     * @param sdkLevel
     */
    @Override
    public void overrideLoggingLevels(int logLevel, int sdkLevel)
    {
        if (_contextHolder == null) return;
        Helpers.initDebug(_contextHolder);
        Helpers.overrideLoggingLevels(logLevel, sdkLevel);

        // Lowering the level can start the event logger. That calls the manager getters, which
        // creates the managers even before start.
        startEventLoggerIfNeeded();
    }

    //--------------------------------------------------------------------------------------
    /**
     * Enables or disables publishing of diagnostic data to Briroto.
     *
     * @param enabled New configuration
     */
    @Override
    public void setDiagnosticDataEnabled(boolean enabled)
    {
        _briroto.setDiagnosticDataEnabled(enabled);
    }

    //--------------------------------------------------------------------------------------
    /**
     * Refresh core processor immediately.
     */
    @Override
    public void refreshBriroto()
    {
        // Refresh go briroto
        _briroto.refresh();
    }

    //--------------------------------------------------------------------------------------
    /**
     * This method should be called when the platform completes its sync with the Briroto Server.
     */
    @Override
    public void platformWasSynced()
    {
        // Runs its body at most once after each initBriroto. It relies on _agent being set, which
        // the startup sequence guarantees before initBriroto.
        if (_waitingForSync == true ) {
            _waitingForSync = false;

            // Update our Briroto Avatar based on latest data from Briroto Server
            String url = _briroto.getBriroto().getUserManager().getSelf().getAvatar().getUrl();
            _agent.setBrirotoAvatarUrl(url);

            // Simulate added events since, requires sync with platform
            GHistoryManager historyManager = _briroto.getBriroto().getHistoryManager();
            // Added events are replayed through _ticketListener only when pre-sync events are
            // disabled.
            if (historyManager.arePreSyncEventsEnabled() == false) {
                historyManager.simulateAddedEvents(_ticketListener);
            }

            // Send diagnostics
            logVersionInformation();
            checkLocationState();

            // Refresh managers
            refresh();

            // Announce we synced
            synced();
        }
    }

    //--------------------------------------------------------------------------------------
    /**
     * This method should be called when the agent gets a location fix
     */
    @Override
    public void platformLocationFix()
    {
        // When not active and running in background mode 1, retry all queued requests.
        if (this.isActive() == false)
        {
            // While inactive and in background mode 1, a location fix is used as the moment to
            // retry queued requests.
            if (1 == Concurrent.getBackgroundMode())
            {
                getRequestManager().getJobQueue().retryAll(false);
            }
        }
    }

    //--------------------------------------------------------------------------------------
    /**
     * This method should be called to trigger an attempt to push new XoA data
     * to EnRoute.  It does nothing when phase support is disabled.
     */
    @Override
    public void triggerXoAUpdate()
    {
        // _xoAListener is non-null only while phase support is enabled, so this call does nothing
        // otherwise.
        if (_xoAListener != null)
        {
            _briroto.getBriroto().getHistoryManager().triggerXoAUpdate();
        }
    }

    //--------------------------------------------------------------------------------------
    /**
     * This method should be called to request an immediate refresh after a slight delay
     */
    @Override
    public void brirotoRefreshDelayed() {
        _briroto.refreshDelayed(Config.MANUAL_REFRESH_DELAY());
    }

    //--------------------------------------------------------------------------------------
    /**
     * This method should be called to send a request to update and retrieve the latest profile information for the authenticated agent. An agent updated event is broadcast on successful request.
     */
    @Override
    public void updateSelfAgent()
    {
        getRequestManager().invokeCall(new AgentProfileCall(new AgentProfileUpdateTask(Helpers.wrapThis(this))));
    }

    //--------------------------------------------------------------------------------------
    /**
     * Merge new data in to our cached agent, and post update to interested listeners.
     *
     * @param agent agent to merge
     */
    @Override
    public void selfAgentUpdated(GAgent agent)
    {
        // Merge new agent data in
        _agent.merge(agent);

        // Post update
        spreadSelfAgentUpdated(_agent);
    }

    //--------------------------------------------------------------------------------------

    /**
     * This method should be called when EnRouteManager receives a user message
     *
     * @param message user message
     */
    @Override
    public void handleUserMessage(GUserMessage message)
    {
        if (isStarted() == false) {
            Helpers.log(3, Helpers.staticString("EnRouteManager handleUserMessage() failed: EnRouteManager not started"));
            return;
        }

        // Ignore null message and messages received for organization without a profile
        if (message == null || _organization == null)
        {
            Helpers.log(3, Helpers.staticString("EnRouteManager handleUserMessage() failed: userMessage is empty or organization is missing"));
            return;
        }

        GDataRow userMessage = message.getMessage();

        // Ignore empty message or message from app with partner_id != configured partner
        if (userMessage == null || 2152L != userMessage.getPartnerId()) {
            Helpers.log(3, Helpers.staticString("EnRouteManager handleUserMessage() failed: message is empty or message partner id does not match the configured partner"));
            return;
        }

        GOrgConfig config = _organization.getConfig();
        if (config == null){
            Helpers.log(3, Helpers.staticString("EnRouteManager handleUserMessage() failed: organization config is missing"));
            return;
        }

        // Store important attributes of user message server response
        GPrimitive messageData = userMessage.getValue();
        String msgName = messageData.getString(StringLookup.str("name"));

        if (msgName == null) {
            Helpers.log(3, Helpers.staticString("EnRouteManager handleUserMessage() failed: message name is empty"));
            return;
        }

        boolean refreshRequired = false;
        boolean updateOrgConfig = false;
        boolean updateAgentProfile = false;
        boolean showNotification = true;

        // Pickup and generic names are matched before the session or task split, so they are
        // handled in either mode. "custom_message" changes nothing and keeps showNotification
        // true, so its data is posted unchanged.
        if (msgName.equals("custom_message")) {
            // This is a custom message so we won't do anything with it, notify user with optional text message
        } else if (msgName.equals("refresh")) {
            refreshRequired = true;
            showNotification = false;
        } else if(msgName.equals("org_config_modified")){
            showNotification = false;
            updateOrgConfig = true;
        } else if(msgName.equals("agent_profile_modified")) {
            showNotification = false;
            updateAgentProfile = true;
        } else if (msgName.equals("pickup_created_unassigned")) {
            // Pickup created, but needs to be shown in the UI before refreshing and showing notification
            String pickupId = messageData.getString(StringLookup.str("pickup_id"));
            if (pickupId != null) {
                ((GPickupManagerPrivate) getPickupManager()).refreshPickup(pickupId);
            }

            showNotification = false;
        } else if (msgName.equals("pickup_assigned")) {
            // Pickup assigned, but needs to be shown in the UI before refreshing and showing notification
            String pickupId = messageData.getString(StringLookup.str("pickup_id"));
            if (pickupId != null) {
                ((GPickupManagerPrivate) getPickupManager()).refreshPickup(pickupId);
                ((GPickupManagerPrivate) getPickupManager()).onPickupAssignedNotification(pickupId);
            }

            showNotification = false;
        } else if (msgName.equals("pickup_phase_updated")) {
            // Pickup phases updated, but need to be shown in the UI before refreshing and showing notification
            String pickupId = messageData.getString(StringLookup.str("pickup_id"));
            if (pickupId != null) {
                ((GPickupManagerPrivate) getPickupManager()).refreshPickup(pickupId);

                String phase = messageData.getString(StringLookup.str("phase"));
                if (phase != null && ((GPickupManagerPrivate) getPickupManager()).onPhaseUpdateNotification(pickupId, phase) == true) {
                    String msg = ((GPickupManagerPrivate) getPickupManager()).getMessageForPhaseNotification(pickupId, phase);
                    if (msg != null) {
                        // The text for the phase is written into messageData under "message", so
                        // the notification posted below carries it. With no text, nothing is
                        // shown.
                        messageData.put(CoreFactory.createString("message"), msg);
                    } else {
                        showNotification = false;
                    }
                } else {
                    showNotification = false;
                }
            } else {
                showNotification = false;
            }
        } else if (msgName.equals(EnRouteConstants.PICKUP_TRIGGER_GEOFENCE()) || msgName.equals(EnRouteConstants.PICKUP_TRIGGER_ETA())) {
            // Geofence or ETA triggered, but need to be shown in the UI before refreshing and showing notification
            String pickupId = messageData.getString(StringLookup.str("pickup_id"));
            if (pickupId != null) {
                // The pickup is fetched only when it is not already known, and the trigger text is
                // looked up either way.
                if (getPickupManager().findPickupById(pickupId) == null) {
                    ((GPickupManagerPrivate) getPickupManager()).refreshPickup(pickupId);
                }

                String msg = ((GPickupManagerPrivate) getPickupManager()).getMessageForTriggerNotification(pickupId, msgName);
                if (msg != null) {
                    messageData.put(CoreFactory.createString("message"), msg);
                } else {
                    showNotification = false;
                }
            } else {
                showNotification = false;
            }
        } else if (config.isSessionModeEnabled() == true) {
            // In session mode only "session_assigned" causes a refresh, and no message from this
            // branch raises a notification.
            if (msgName.equals("session_assigned")) {
                // remote notification already triggered, avoid triggering twice
                refreshRequired = true;
            }

            showNotification = false;
        } else {
            // Task support
            if (msgName.equals("task_assigned") || msgName.equals("task_unassigned") ||
                msgName.equals("task_modified")) {
                // In task mode these three names refresh and still post a notification. Any other
                // name is dropped silently.
                refreshRequired = true;
            } else {
                showNotification = false;
            }
        }

        // The order of the follow-ups is refresh, then notification, then config fetch, then
        // profile fetch. The two fetches complete asynchronously through their tasks.
        if (refreshRequired == true) {
            refresh();
        }

        if (showNotification == true) {
            postNotification(messageData);
        }

        // The new config reaches features only when OrgConfigUpdateTask completes. If that fails,
        // the session logs out with reason 6.
        if (updateOrgConfig == true) {
            updateOrgConfig();
        }

        if (updateAgentProfile == true) {
            updateSelfAgent();
        }
    }

    //--------------------------------------------------------------------------------------
    /**
     *  This method should be called when EnRouteManager receives a message that has a user defined text message to present
     *
     */
    @Override
    public void postNotification(GPrimitive messageData)
    {
        // Post update
        showNotification(messageData);
    }

    //--------------------------------------------------------------------------------------

    /**
     * Send a request to retrieve the latest configuration for the currently logged in EnRoute organization.
     * A config updated event will be broadcast on successful request.
     */
    public void updateOrgConfig()
    {
        getRequestManager().invokeCall(new OrgProfileCall(new OrgConfigUpdateTask(Helpers.wrapThis(this))));
    }

    //--------------------------------------------------------------------------------------
    /**
     * Update org configuration and the features that depend on it
     *
     * @param orgConfig     org configuration from EnRoute
     */
    public void orgConfigUpdated(GOrgConfig orgConfig)
    {
        // Update org configuration
        _organization.setConfig(orgConfig);

        // Reset all features
        enableAutoExtend(false);
        // Every feature is switched off before the new config is applied. Enabling only builds a
        // helper when none exists, so without this reset an existing auto refresher would keep its
        // old period. The config is stored on _organization first because enableAutoRefresh reads
        // the period from there.
        enableAutoRefresh(false);
        enablePhaseSupport(false);

        // Enable auto extend
        enableAutoExtend(orgConfig.shouldAutoExtend());

        // Enable periodic auto refresh
        enableAutoRefresh(orgConfig.shouldAutoRefresh());

        // Enable phase support
        enablePhaseSupport(orgConfig.isPhaseSupportEnabled());

        // Post update
        spreadOrgConfigUpdated();
    }

    //--------------------------------------------------------------------------------------
    private void logVersionInformation()
    {
        // Broadcast version information
        ((GDiagnosticsCollectorPrivate)getDiagnosticsCollector()).logVersionInformation();
    }

    //--------------------------------------------------------------------------------------
    public void checkLocationState()
    {
        // Ask for location provider states
        ((GDiagnosticsCollectorPrivate)getDiagnosticsCollector()).checkLocationState();
    }

    //--------------------------------------------------------------------------------------
    public void pushAvailabilityChanged() {
        // Ask for push provider availability state
        ((GDiagnosticsCollectorPrivate) getDiagnosticsCollector()).checkPushAvailability();
    }

    //--------------------------------------------------------------------------------------
    @Override
    public String getEnRouteToken()
    {
        GStoredToken storedToken = this.getRequestManager().getStoredToken();

        if (storedToken == null)
        {
            // With no stored token there is no token to return, and null is returned.
            return null;
        }

        return storedToken.getToken();
    }

    //--------------------------------------------------------------------------------------
    @Override
    public GHandler getHandler()
    {
        return _handler;
    }

    //--------------------------------------------------------------------------------------
    @Override
    public String getProcessId()
    {
        return _processId;
    }

    //--------------------------------------------------------------------------------------
    @Override
    public GTaskManagerPrivate getTaskManagerPrivate()
    {
        return (GTaskManagerPrivate)getTaskManager();
    }

    //--------------------------------------------------------------------------------------
    /**
     * Initializes private members. Start execution is handled with {@link EnRouteManager#start()}.
     *
     * @param contextHolder holder of execution reference
     */
    public EnRouteManager(GContextHolder contextHolder)
    {
        _contextHolder = contextHolder;

        // Init member variables
        _eventLogger = null;
        _handler = LibFactory.createHandler();
        _commonSource = new CommonSource(StringLookup.str("EnRouteManager"), _handler);
        _briroto = new Briroto(contextHolder);
        // Each instance gets a new id with every dash removed, for example "ab-cd-ef" becomes
        // "abcdef".
        _processId = generateProcessId();
        _waitingForSync = false;
        _started = false;
        _loginAvailable = true;
        // A new instance starts stopped, with login open and auth mode 0, meaning none set.
        _authMode = EnRouteConstants.AUTH_MODE_NONE;
    }

    //--------------------------------------------------------------------------------------

    private String generateProcessId()
    {
        // Process ID is just an identifier for a session, built from a freshly generated
        // device-style UUID with the dashes removed.

        return Platform.generateDeviceId().replace("-", "");
    }

    //--------------------------------------------------------------------------------------

    /**
     * Add a new listener to this class.
     *
     * @param listener listener to add
     * @return true if the listener is added
     */
    @Override
    public boolean addListener(GListener listener)
    {
        // If we have already been stopped, then ignore this call
        if (_commonSource == null) return false;

        // Returns false once stopped, because _commonSource is gone.
        return _commonSource.addListener(listener);
    }

    //--------------------------------------------------------------------------------------

    /**
     * Remove listener from this class.
     *
     * @param listener listener to remove
     * @return true if the listener was removed
     */
    @Override
    public boolean removeListener(GListener listener)
    {
        // If we have already been stopped, then ignore this call
        if (_commonSource == null) return false;

        return _commonSource.removeListener(listener);
    }

    //--------------------------------------------------------------------------------------

    /**
     * Get an array of currently registered listeners
     *
     * @return array of listeners
     */
    @Override
    public GArray<GListener> getListeners()
    {
        // If we have already been stopped, then return NULL.  Managers
        // are supposed to prevent listener access after they are stopped, but
        // let's do this for extra safety.
        return (_commonSource == null) ? null : _commonSource.getListeners();
    }

    //--------------------------------------------------------------------------------------

    /**
     * Handle all incoming events from our child components.
     *
     * @param source    the source of the event
     * @param type      type of event (see GListener)
     * @param code      code of event
     * @param context   context of event
     * @param extra     extra information related to event
     */
    @Override
    public void eventsOccurred(GSource source, int type, int code, Object context, Object extra)
    {
        // If we have already been stopped, then ignore this call.  Managers
        // are supposed to prevent listener access after they are stopped, but
        // let's do this for extra safety.
        if (_commonSource == null) return;

        // Propagate this event on to our GEnRouteListener listeners
        _commonSource.eventsOccurred(source, type, code, context, extra);
    }

    //--------------------------------------------------------------------------------------

    private void initBriroto() {
        // Start framework
        _briroto.start(Helpers.wrapThis(this),
                       _contextHolder,
                       _organization,
                       _agent.getBrirotoUsername(),
                       _agent.getBrirotoPassword(),
                       _agent.getBrirotoDeviceId());

        // setActive may have been called before the Briroto subsystem existed, so a positive count
        // is applied once it starts.
        if (_activeReferences > 0) {
            _briroto.getBriroto().setActive(true);
        }

        // Register for push notifications, if needed
        _briroto.registerAllDeviceTokens();

        // Add our ticket listener
        _ticketListener = new TicketListener(Helpers.wrapThis(this));
        // The ticket listener must exist before platformWasSynced runs below, because that method
        // replays added events into it.
        _briroto.getBriroto().addListener(_ticketListener);

        // Enable auto extend, auto refresh and phase support as configured
        GOrgConfig orgConfig = _organization.getConfig();
        enableAutoExtend(orgConfig.shouldAutoExtend());
        enableAutoRefresh(orgConfig.shouldAutoRefresh());
        enablePhaseSupport(orgConfig.isPhaseSupportEnabled());

        // Create our platform listener
        _platformListener = new PlatformListener();
        _platformListener.start(Helpers.wrapThis(this));

        // The flag is set before the isSynced check because platformWasSynced only acts while it
        // is true. The same flag makes the sync work run once per initBriroto even if the platform
        // reports sync again.
        _waitingForSync = true;

        // Sync may have already occurred
        if (_briroto.getBriroto().getHistoryManager().isSynced() == true) {
            // Process the synced signal
            platformWasSynced();
        }

    }
    //--------------------------------------------------------------------------------------
    private void teardownBriroto(boolean updatedAuthenticationMode) {
        // Remove platform listener
        if (_platformListener != null) {
            // Features are disabled before _briroto.stop because disabling them detaches listeners
            // through _briroto.getBriroto().
            _platformListener.stop();
            _platformListener = null;
        }

        // Remove ticket listener
        _ticketListener = null;

        // Disable auto extend
        enableAutoExtend(false);

        // Disable periodic refresh
        enableAutoRefresh(false);

        // Disable phase support
        enablePhaseSupport(false);

        // Shutdown framework
        _briroto.stop(updatedAuthenticationMode);

    }
    //--------------------------------------------------------------------------------------
    private void enableAutoExtend(boolean enabled)
    {
        if (enabled == true)
        {
            // Do we need to create automatic extension?
            if (_ticketExtender == null)
            {
                // If we are enabling and we do not currently have auto extension
                // enabled, then we need to construct it now.
                _ticketExtender = new TicketExtender();
                _ticketExtender.start(Helpers.wrapThis(this));

                // Hook the extender to the briroto directly so it receives its events
                _briroto.getBriroto().addListener(_ticketExtender);
            }
        }
        else
        {
            // Otherwise, remove our ticket extender if one exists
            if (_ticketExtender != null)
            {
                // Remove reference from main app briroto
                _briroto.getBriroto().removeListener(_ticketExtender);

                // Stop, and null out our extender reference
                _ticketExtender.stop();
                _ticketExtender = null;
            }
        }
    }
    //--------------------------------------------------------------------------------------
    private void enableAutoRefresh(boolean enabled) {
        // If we are enabling, start periodic refresh.
        if (enabled == true) {
            // An existing refresher is kept as it is, even if the organization's period has
            // changed since it was built. The period is read from _organization's current config,
            // so the organization and its config must be set before enabling.
            if (_periodicRefresher == null) {
                // Construct periodic refresh
                _periodicRefresher = new AutoRefresher(Helpers.wrapThis(this), _organization.getConfig().getAutoRefreshPeriod());
                _periodicRefresher.enable();
            }
        } else {
            // Otherwise, if we are disabling, and a periodic refresh exists,
            // remove it now.
            if (_periodicRefresher != null) {
                // First disable the refresher
                _periodicRefresher.disable();
                // Then, clear our reference to it, so that it can be freed.
                _periodicRefresher = null;
            }
        }
    }
    //--------------------------------------------------------------------------------------
    private void enablePhaseSupport(boolean enabled)
    {
        // If we're enabling XoA support, and its not yet turned on, set it up.
        if (enabled == true) {
            if (_xoAListener == null) {
                _xoAListener = new XoAListener(Helpers.wrapThis(this));
                _briroto.getBriroto().getHistoryManager().setXoAListener(_xoAListener);
            }
        } else {
            // Otherwise, if we're turning XoA support off, and we have previously turned it on,
            // turn it off now.
            if (_xoAListener != null) {
                // Disconnect from the history manager we previously hooked
                _briroto.getBriroto().getHistoryManager().setXoAListener(null);

                // Make sure that our reference no longer exists
                _xoAListener = null;
            }
        }

    }

    //--------------------------------------------------------------------------------------
    //  Login and logout callbacks
    //--------------------------------------------------------------------------------------

    @Override
    public void loginSucceeded()
    {
        // Login completed
        this.loginCompleted(true, null);

        // Start initial sync
        beginInitialSync();
    }
    //--------------------------------------------------------------------------------------
    @Override
    public void loginFailed(String message)
    {
        // Treat a failed login as a logout
        logoutInternal(EnRouteConstants.LOGOUT_REASON_INVALID_CREDENTIALS);
    }
    //--------------------------------------------------------------------------------------
    @Override
    public void requestUpdatedToken() {
        // Announce we need authentication
        _loginAvailable = true;
        // Login calls are accepted again only after this flag is reopened, before the event goes
        // out.
        authenticationNeeded();
    }
    //--------------------------------------------------------------------------------------
    private void performLogout(int reason) {
        // When the server confirms, logoutSucceeded sends the logged out event first and then
        // calls stopInternal(true). The order matters because stopInternal removes all listeners.
        getRequestManager().logout(reason);
    }

    //--------------------------------------------------------------------------------------
    @Override
    public void logoutSucceeded(int reason) {
        // Announce we logged out
        this.loggedOut(reason);

        // Stop Briroto and all managers
        stopInternal(true);
    }
    //--------------------------------------------------------------------------------------

    private void loadOrgAndAgent()
    {
        // Both profiles are requested together, and their callbacks may arrive in either order.
        // orgAndAgentLoaded runs from whichever arrives second.
        getRequestManager().addCall(new OrgProfileCall(new OrgProfileTask(Helpers.wrapThis(this))));
        getRequestManager().invokeCall(new AgentProfileCall(new AgentProfileTask(Helpers.wrapThis(this))));
    }
    //--------------------------------------------------------------------------------------
    private void orgAndAgentLoaded()
    {
        // Stop the watchdog
        getRequestManager().stopJobQueueWatchdog();

        // If using token auth mode, then mark login complete
        if (EnRouteConstants.AUTH_MODE_TOKEN == _authMode)
        {
            // Login completed
            loginCompleted(true, null);
        }

        // Initialize briroto
        initBriroto();
    }
    //--------------------------------------------------------------------------------------

    /**
     * Called once organization profile has been fetched from the API server
     *
     * @param organization  organization associated with agent
     */
    protected void orgProfileLoaded(GOrganization organization)
    {
        // Store received information
        _organization = (GOrganizationPrivate)organization;

        // _organization is stored even when the app compatibility check fails. In that case the
        // session logs out with reason 2 and startup goes no further.
        if (!Validator.checkAppCompat(_organization, _contextHolder))
        {
            logoutInternal(EnRouteConstants.LOGOUT_REASON_OLD_VERSION);
            return;
        }

        // If we are initialized, progress through our startup sequence
        if (_agent != null)
        {
            // Startup finishes only once both profiles are present. The watchdog stops, auth mode
            // 2 sends login completed here (mode 1 sends it from loginSucceeded), and Briroto
            // starts.
            orgAndAgentLoaded();
        }
    }

    //--------------------------------------------------------------------------------------
    /**
     * Called when failed to fetch organization profile from the API server
     * @param reason reason for failure
     */
    @SuppressWarnings("UnusedDeclaration")
    protected void orgProfileFailedToLoad(String reason)
    {
        // If we failed to get the organization, log out.
        logoutInternal(EnRouteConstants.LOGOUT_REASON_SERVER_ERROR);
    }

    //--------------------------------------------------------------------------------------
    /**
     * Called once agent profile has been fetched from the API server
     *
     * @param agent     authenticated agent
     */
    protected void agentProfileLoaded(GAgentPrivate agent) {
        // Store self object
        _agent = agent;

        // If we are initialized, progress through our startup sequence
        if (_organization != null)
        {
            // Same hand-off as in orgProfileLoaded. Only the later of the two callbacks finds the
            // other value already set.
            orgAndAgentLoaded();
        }
    }

    //--------------------------------------------------------------------------------------
    /**
     * Called when failed to fetch agent profile from the API server
     * @param reason reason for failure
     */
    @SuppressWarnings("UnusedDeclaration")
    protected void agentProfileFailedToLoad(String reason)
    {
        // If we failed to get the logged in user, log out.
        logoutInternal(EnRouteConstants.LOGOUT_REASON_SERVER_ERROR);
    }

    //--------------------------------------------------------------------------------------
    /**
     * Called once agent profile has been fetched from the API server
     *
     * @param agent     authenticated agent
     */
    protected void agentProfileUpdated(GAgentPrivate agent)
    {
        // The update is merged into the cached _agent rather than replacing it. Listeners receive
        // that same cached object, and _agent must already be loaded.
        selfAgentUpdated(agent);
    }
    //--------------------------------------------------------------------------------------
    /**
     * Called once organization profile has been fetched from the API server
     *
     * @param organization  updated organization info
     */
    protected void orgProfileUpdated(GOrganization organization)
    {
        // Only the config is taken from the fetched organization, and the stored organization
        // object is kept.
        orgConfigUpdated(organization.getConfig());
    }
    //--------------------------------------------------------------------------------------
    /**
     * Called when failed to update organization profile from the API server
     * @param reason reason for failure
     */
    @SuppressWarnings("UnusedDeclaration")
    protected void orgProfileFailedToUpdate(String reason)
    {
        // If we failed to get the organization, log out.
        logoutInternal(EnRouteConstants.LOGOUT_REASON_SERVER_ERROR);
    }

    //--------------------------------------------------------------------------------------
    /**
     * Task listener used to process agent profile update response.
     */
    private static class AgentProfileUpdateTask extends ApiCall.ApiListenerBase {

        private EnRouteManager _enRouteManagerPrivate;

        public AgentProfileUpdateTask(EnRouteManager enRouteManagerPrivate) {
            // The base class field and the typed field both point to this manager. The callbacks
            // below use the typed one.
            _enRouteManager = enRouteManagerPrivate;
            _enRouteManagerPrivate = enRouteManagerPrivate;
        }

        //--------------------------------------------------------------------------------------

        @Override
        public void complete(Object context, Object extra) {
            // Forward response
            _enRouteManagerPrivate.agentProfileUpdated((GAgentPrivate)context);
        }

        //--------------------------------------------------------------------------------------

        @Override
        public void failed(String json) {
            // Nothing to do on failure
        }

        //--------------------------------------------------------------------------------------
    }
    //--------------------------------------------------------------------------------------
    /**
     * Task listener used to process agent profile result.
     */
    private static class AgentProfileTask extends ApiCall.ApiListenerBase {

        private EnRouteManager _enRouteManagerPrivate;

        public AgentProfileTask(EnRouteManager enRouteManagerPrivate) {
            _enRouteManager = enRouteManagerPrivate;
            _enRouteManagerPrivate = enRouteManagerPrivate;
        }

        //--------------------------------------------------------------------------------------

        @Override
        public void complete(Object context, Object extra) {
            // Forward response
            _enRouteManagerPrivate.agentProfileLoaded((GAgentPrivate)context);
        }

        //--------------------------------------------------------------------------------------

        @Override
        public void failed(String json) {
            // Forward error
            _enRouteManagerPrivate.agentProfileFailedToLoad(json);
        }

        //--------------------------------------------------------------------------------------
    }
    //--------------------------------------------------------------------------------------
    /**
     * Task listener used to process org profile update result.
     */
    private static class OrgConfigUpdateTask extends ApiCall.ApiListenerBase {

        private EnRouteManager _enRouteManagerPrivate;

        public OrgConfigUpdateTask(EnRouteManager enRouteManagerPrivate) {
            _enRouteManager = enRouteManagerPrivate;
            _enRouteManagerPrivate = enRouteManagerPrivate;
        }

        //--------------------------------------------------------------------------------------

        @Override
        public void complete(Object context, Object extra) {
            // Forward response
            _enRouteManagerPrivate.orgProfileUpdated((GOrganization)context);
        }

        //--------------------------------------------------------------------------------------

        @Override
        public void failed(String json) {
            // Forward error
            _enRouteManagerPrivate.orgProfileFailedToUpdate(json);
        }

        //--------------------------------------------------------------------------------------
    }
    //--------------------------------------------------------------------------------------
    /**
     * Task listener used to process org profile result.
     */
    private static class OrgProfileTask extends ApiCall.ApiListenerBase {

        private EnRouteManager _enRouteManagerPrivate;

        public OrgProfileTask(EnRouteManager enRouteManagerPrivate) {
            _enRouteManager = enRouteManagerPrivate;
            _enRouteManagerPrivate = enRouteManagerPrivate;
        }

        //--------------------------------------------------------------------------------------

        @Override
        public void complete(Object context, Object extra) {
            // Forward response
            _enRouteManagerPrivate.orgProfileLoaded((GOrganization)context);
        }

        //--------------------------------------------------------------------------------------

        @Override
        public void failed(String json) {
            // Forward error
            _enRouteManagerPrivate.orgProfileFailedToLoad(json);
        }

        //--------------------------------------------------------------------------------------
    }
    //--------------------------------------------------------------------------------------
    public void loginCompleted(boolean success, String message) {

        // A successful login never carries a message, even if one was passed.
        message = success ? null : message;
        // All events use type 1. The codes are single bits: 1 login completed, 2 logged out, 4
        // started, 8 stopped, 16 synced, 32 notification, 64 authentication needed, 128 org config
        // updated, 256 agent updated.
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_ENROUTE_MANAGER, EnRouteEvents.ENROUTE_MANAGER_LOGIN_COMPLETED, message, null);
    }
    
    //--------------------------------------------------------------------------------------
    public void showNotification(GPrimitive messageData) {

        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_ENROUTE_MANAGER, EnRouteEvents.ENROUTE_MANAGER_SHOW_NOTIFICATION, messageData, null);
    }
    
    //--------------------------------------------------------------------------------------
    public void spreadOrgConfigUpdated()
    {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_ENROUTE_MANAGER, EnRouteEvents.ENROUTE_MANAGER_ORG_CONFIG_UPDATED, _organization.getConfig(), null);
    }
    
    //--------------------------------------------------------------------------------------


    public void started() {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_ENROUTE_MANAGER, EnRouteEvents.ENROUTE_MANAGER_STARTED, null, null);
    }
    
    //--------------------------------------------------------------------------------------

    public void stopped() {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_ENROUTE_MANAGER, EnRouteEvents.ENROUTE_MANAGER_STOPPED, null, null);
    }
    
    //--------------------------------------------------------------------------------------

    public void synced() {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_ENROUTE_MANAGER, EnRouteEvents.ENROUTE_MANAGER_SYNCED, null, null);
    }
    
    //--------------------------------------------------------------------------------------

    public void loggedOut(int reason) {
        // The reason is passed to listeners boxed as a long.
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_ENROUTE_MANAGER, EnRouteEvents.ENROUTE_MANAGER_LOGGED_OUT, (long) reason, null);
    }
    
    //--------------------------------------------------------------------------------------
    
    public void authenticationNeeded() {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_ENROUTE_MANAGER, EnRouteEvents.ENROUTE_MANAGER_AUTHENTICATION_NEEDED, null, null);
    }
    
    //--------------------------------------------------------------------------------------

    public void spreadSelfAgentUpdated(GAgent agent) {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_ENROUTE_MANAGER, EnRouteEvents.ENROUTE_MANAGER_SELF_AGENT_UPDATED, agent, null);
    }
    
    //--------------------------------------------------------------------------------------

    private void startEventLoggerIfNeeded() {
        // Start Event Logger (if logging level is debug or quieter)
        if (Helpers.getDebugLevel() <= 1) {

            // Only if created for the first time, attach listeners
            if (_eventLogger == null) {
                // The logger is built once. Its getters create the task, agent, active agents,
                // session and ETA managers as a side effect, but not the pickup manager.
                _eventLogger = new EventLogger();

                // Attach to ourselves, and to each of the manager interface we expose
                this.addListener(_eventLogger);
                getTaskManager().addListener(_eventLogger);
                getAgentManager().addListener(_eventLogger);
                getActiveAgentsManager().addListener(_eventLogger);
                getSessionManager().addListener(_eventLogger);
                getEtaPlanner().addListener(_eventLogger);
            }
        }
    }

    //--------------------------------------------------------------------------------------

    private void stopEventLogger() {
        // Halt if EventLogger is not present
        if (_eventLogger == null) {
            // Stopping twice, or stopping without a logger, does nothing.
            return;
        }

        // Detach main listener (which initiated multi-resource attachment)
        this.removeListener(_eventLogger);

        // Detach multi-resource attachments
        if (_taskManager != null) {
            // Fields are used here instead of getters so that shutdown never creates a manager
            // just to detach from it.
            _taskManager.removeListener(_eventLogger);
        }
        if (_agentManager != null) {
            _agentManager.removeListener(_eventLogger);
        }
        if (_activeAgentsManager != null) {
            _activeAgentsManager.removeListener(_eventLogger);
        }
        if (_sessionManager != null) {
            _sessionManager.removeListener(_eventLogger);
        }
        if (_etaPlanner != null) {
            _etaPlanner.removeListener(_eventLogger);
        }

        _eventLogger = null;
    }

    //--------------------------------------------------------------------------------------

    /* EnRouteManager internal components. */

    private GSource _commonSource;
    private GHandler _handler;
    private GContextHolder _contextHolder;
    private GPickupManagerPrivate _pickupManager;
    private GTaskManagerPrivate _taskManager;
    private GAgentManagerPrivate _agentManager;
    private GSessionManagerPrivate _sessionManager;
    private GEtaPlanner _etaPlanner;
    private GActiveAgentsManagerPrivate _activeAgentsManager;
    private GRequestManager _requestManager;
    private GDiagnosticsCollectorPrivate _diagnosticsCollector;
    private GOrganizationPrivate _organization;
    private GAgentPrivate _agent;
    protected Briroto _briroto;
    private String _processId;
    private TokenStorage _storage;

    private EventLogger _eventLogger;

    /**
     * Set in initBriroto and cleared by the first platformWasSynced afterwards.
     */
    private boolean _waitingForSync;
    private boolean _started;
    /**
     * True when a login call may proceed. Cleared by login and stored-token start, and reopened by
     * logout or a token request.
     */
    private boolean _loginAvailable;
    private int _authMode;

    private PlatformListener _platformListener;
    private TicketListener _ticketListener;
    private TicketExtender _ticketExtender;
    private AutoRefresher _periodicRefresher;
    private XoAListener _xoAListener;

    /**
     * Changed only by setActive. Read by isActive and by initBriroto to apply active state set
     * before start.
     */
    private int _activeReferences = 0;
}
