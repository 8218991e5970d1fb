/*
 * Acts as the central object that owns the configuration, the server poster, the event sink and a
 * large set of feature managers, and routes public calls to them. The constructor builds the core
 * objects and loads configuration; start() runs once, starts those core objects plus any manager
 * already created, then begins authentication and announces the start to listeners. Two flags gate
 * almost every call: _private_initialized, which becomes true on the first successful start and is
 * never cleared, and _private_started, which is true only between start() and stop(). Most other
 * managers are created lazily by their getters and started on creation only while started.
 * setActive counts active users and drives setActiveState, which pushes the active flag to every
 * manager and decides whether to post data.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GApplicationsManager;
import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GCardManager;
import com.briroto.android.api.GConfig;
import com.briroto.android.api.GConsentManager;
import com.briroto.android.api.GDirectionsManager;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GFavoritesManager;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GGroupManager;
import com.briroto.android.api.GHandoffManager;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GLinkedAccountsManager;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GPairingManager;
import com.briroto.android.api.GPlaceSearchEngine;
import com.briroto.android.api.GPoiManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTriggersManager;
import com.briroto.android.api.GUserManager;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.DebugBase;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GServiceWrapper;
import com.briroto.android.hal.GSmsProvider;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

/**
 * Implements the private interface, so each manager receives the same wrapped reference
 * (Helpers.wrapThis) and calls back into these getters to reach its sibling managers.
 */
class SdkInstance
    implements GBrirotoPrivate
{
    /**
     * Runs in a fixed order: the api key and debug settings are stored first, the debug system and
     * crash reporter start next, then the core objects are built. Configuration loads only when
     * the base url survives cleanup. A null cleaned url leaves config unloaded and makes
     * isConfigured false, so start() later does nothing.
     */
    public SdkInstance(GContextHolder contextHolder, String baseUrl, String apiKey, String prefix)
    {
        Debug.log(1, "[Briroto.Briroto]");

        // store application key as soon as possible
        _private_apiKey = apiKey;

        // set basic meta info
        _private_prefix = prefix;
        _private_active = false;
        _private_activeReferences = 0;
        _private_contextHolder = contextHolder;
        // Default modes are 1 for both SMS sending and ETA. A history lookback of -1 is the only
        // negative value that setHistoryLookback also accepts.
        _private_smsSendMode = 1;
        _private_etaMode = 1;
        _private_restoreHistory = false;
        _private_historyLookback = -1;
        _private_smsScrapingEnabled = false;
        _private_siblingTicketsAllowed = false;
        _private_inviteViewersTracking = false;
        _private_pushEchoing = true;
        _private_applicationsManagerEnabled = false;
        _private_started = false;
        _private_initialized = false;
        _private_sharing = false;
        // DebugReports receives the base url exactly as passed in, because the normalization
        // happens further down.
        DebugReports.baseUrl = baseUrl;
        DebugReports.applicationKey = _private_apiKey;

        // initialize the debug system
        Debug.init(_private_contextHolder);

        // make sure crash reporting system is alerted as soon as possible
        CrashReporter.init();

        // create objects that do not belong in a subcomponent
        _handler = HalFactory.createHandler();
        // Time correction is created before the managers because getTime and addLocation read it
        // at any time, whether or not the instance is started.
        _private_correctedTime = new CorrectedTimeImpl();
        _private_eventSink = new CommonSink(Helpers.staticString("Briroto"));

        // create "singletons" of our own
        _private_serviceWrapper = HalFactory.createServiceWrapper();
        // These core objects are created eagerly. That is why start(), stop() and setActiveState
        // call them without null checks, while the other managers need checks because they are
        // built on demand.
        _private_config = new ConfigImpl();
        _private_postRequest = new ServerPostImpl();
        _private_messageCenter = new MessageCenterImpl();
        _private_batteryManager = new BatteryManagerImpl();
        _private_diagnosticsManager = new DiagnosticsManager();
        _private_handoffManager = new HandoffManagerImpl();
        _private_triggersManager = new TriggersManagerImpl();
        _private_consentManager = new ConsentManagerImpl();

        // normalize the base url
        baseUrl = UrlParser.cleanupBaseUrl(baseUrl);
        _private_baseUrl = baseUrl;
        if(baseUrl == null)
        {
            return;
        }

        // load configuration
        _private_config.load(_private_contextHolder, prefix, baseUrl, apiKey);
    }

    /**
     * Takes effect only before start() and ignores null. start() builds the delayed task queue and
     * the job queue on whichever handler is set at that moment, so the handler has to be chosen
     * first.
     */
    public void setHandler(GHandler handler)
    {
        if(_private_started || (handler == null))
        {
            return;
        }
        _handler = handler;
    }

    @Override
    public long getTime()
    {
        return _private_correctedTime.getTime();
    }

    public GHandler getHandler()
    {
        return _handler;
    }

    /**
     * Decides from the stored base url and api key alone; both must be non-empty. The wrapped
     * reference passed in is not consulted.
     */
    private boolean isConfigured(final GBrirotoPrivate p)
    {
        if(Helpers.isEmpty(_private_baseUrl) || Helpers.isEmpty(_private_apiKey))
        {
            return false;
        }
        return true;
    }

    /**
     * Returns a confirmation sink only before the first start and only when config holds no
     * current account; in every other case it returns null.
     */
    public GEventSink confirmAccount(String state, GPrimitive properties)
    {
        if(_private_initialized)
        {
            return null;
        }

        if(hasUserAccount())
        {
            return null;
        }

        return AccountManagerImpl.createSink(Helpers.wrapThis(this), state, properties);
    }

    /**
     * Keeps the profile for getAccountProfile, which the account flow reads later. It is refused
     * after the first start or when an account already exists, and in both cases the earlier
     * profile stays in place.
     */
    @Override
    public boolean login(final GPrimitive properties)
    {
        if(_private_initialized)
        {
            return false;
        }

        if(hasUserAccount())
        {
            return false;
        }

        _private_accountProfile = properties;
        return true;
    }

    /**
     * Refused while started. wipeAccounts runs even when the storage directory cannot be opened;
     * in that case only the stored files are left untouched. Config is then reloaded so that its
     * in-memory state matches what remains on disk.
     */
    @Override
    public boolean logout()
    {
        if(_private_started)
        {
            return false;
        }

        _private_config.wipeAccounts();
        GDirectory directory = HalFactory.openDirectory(_private_contextHolder.getContext(), null, true);
        if(directory != null)
        {
            ConfigImpl.deleteConfigFile(directory, _private_prefix);
            UserManagerImpl.deleteUserStore(directory, _private_prefix);
            GroupManagerImpl.deleteStoredGroups(directory, _private_prefix);
            HistoryState.deleteStoredState(directory, _private_prefix);
            FavoritesManagerImpl.deleteStoredFavorites(directory, _private_prefix);
            ConsentManagerImpl.deleteConsentFile(directory, _private_prefix);
            CardManagerImpl.deleteSavedCardTypes(directory, _private_prefix);
        }

        _private_config.load(_private_contextHolder, _private_prefix, _private_baseUrl, _private_apiKey);
        return true;
    }

    /**
     * Runs at most once per instance, because stop() never clears _private_initialized. After a
     * stop, calling start again returns at once.
     */
    @Override
    public void start()
    {
        // exit if we were already started once
        if(_private_initialized)
        {
            return;
        }
        final GBrirotoPrivate p = Helpers.wrapThis(this);
        if(!isConfigured(p))
        {
            return;
        }

        // we are started now
        _private_started = true;

        // make sure rest of initialization can be done now
        _private_initialized = true;

        // reset active reference count
        _private_activeReferences = 0;

        // initialize the debug system
        Debug.start(p);

        // log the start
        Debug.log(1, "[Briroto.start]");

        // grab the current account
        GPrimitive current = _private_config.getCurrentAccount();

        // initialize managers
        _private_handlerManager = new DelayedTaskQueue(_handler);
        _jobQueue = new ThreadedJobQueue(_handler);
        _jobQueue.start(2);
        // Core objects start in this order, with config started before the server poster that
        // depends on it.
        _private_serviceWrapper.start(p);
        _private_config.start(p);
        _private_postRequest.start(p, current);
        _private_messageCenter.start(p);
        _private_batteryManager.start(p);
        _private_diagnosticsManager.start(p);
        _private_handoffManager.start(p);
        _private_triggersManager.start(p);
        _private_consentManager.start(p);
        // Any of these managers that was created before start (for example through
        // getRecipientsManager or getFavoritesManager, which have no initialized gate) is started
        // here. Managers created later are started by their own getters.
        if(_private_recipientsManager != null) {
            _private_recipientsManager.start(p);
        }
        if(_private_favoritesManager != null) {
            _private_favoritesManager.start(p);
        }
        if(_private_messagesManager != null) {
            _private_messagesManager.start(p);
        }
        if(_private_wifiManager != null) {
            _private_wifiManager.start(p);
        }
        if(_private_placesManager != null) {
            _private_placesManager.start(p);
        }
        if(_private_ticketProtocol != null) {
            _private_ticketProtocol.start(p);
        }
        if(_private_pairingManager != null) {
            _private_pairingManager.start(p);
        }
        if(_private_cardManager != null) {
            _private_cardManager.start(p);
        }
        if(_private_poiManager != null) {
            _private_poiManager.start(p);
        }
        // These two getters create and start the card and POI managers now, but only when config
        // enables cards or POIs; otherwise each returns null and nothing is created.
        getCardManager();
        getPoiManager();
        AvatarUploaderImpl.prepare(p);

        // ensure list of linked accounts can be downloaded when appropriate
        if(_private_config.areAccountsLinked())
        {
            getLinkedAccountsManager();
        }

        // ensure exceptions will be tracked and handled
        CrashReporter.setDiagnosticsManager(_private_diagnosticsManager);

        // ensure authentication will be started
        _private_postRequest.authenticate();

        // notify listeners that the platform has started
        int mask = _private_config.isFirstLaunch() ? 4194304 : 0;
        mask |= 64;
        eventsOccurred(p, 1, mask, null);
    }

    /**
     * Can be called from any thread, but the shutdown itself runs only on the handler's main
     * thread. A second call after stopping does nothing.
     */
    @Override
    public void stop()
    {
        // if not main thread, bounce to main
        if((_handler != null) && !_handler.isMainThread())
        {
            _handler.post(new StopTask(Helpers.wrapThis(this)));
            return;
        }

        // exit immediately if already stopped
        if(!_private_started)
        {
            return;
        }

        // remember we are stopping
        Debug.log(1, "[Briroto.stop]");
        _private_diagnosticsManager.logEvent(Helpers.staticString("platform"), Helpers.staticString("state"), Helpers.staticString("stopped"));
        // Clearing the flag first makes the started-gated getters return null while the managers
        // below shut down.
        _private_started = false;

        // reset active reference count
        _private_activeReferences = 0;

        // if we have a deactivation pending, cancel it
        if(_private_pendingDeactivation != null)
        {
            _handler.cancel(_private_pendingDeactivation);
            _private_pendingDeactivation = null;
        }

        // send "normal" stopped event
        GBrirotoPrivate p = Helpers.wrapThis(this);
        // The stopped event is sent while listeners are still registered; they are removed only at
        // the end of this method.
        eventsOccurred(p, 1, 128, null);

        // stop job queue
        _jobQueue.stop(StaticConfig.canAbortNetworkRequest());
        _jobQueue = null;

        // detach from crash reporting system
        CrashReporter.clearDiagnosticsManager(_private_diagnosticsManager);

        // stop managers
        _private_handlerManager.stop();
        _private_serviceWrapper.stop();
        _private_config.stop();
        _private_postRequest.stop();
        _private_messageCenter.stop();
        _private_batteryManager.stop();
        _private_diagnosticsManager.stop();
        _private_handoffManager.stop();
        _private_triggersManager.stop();
        if(_private_notificationCenter != null) {
            _private_notificationCenter.stop();
        }
        if(_private_placeSearchEngine != null) {
            _private_placeSearchEngine.stop();
        }
        if(_private_imageCache != null) {
            _private_imageCache.stop();
        }
        if(_private_avatarUploader != null) {
            _private_avatarUploader.stop();
        }
        if(_private_ticketProtocol != null) {
            _private_ticketProtocol.stop();
        }
        if(_private_wifiManager != null) {
            _private_wifiManager.stop();
        }
        if(_private_linkedAccountsManager != null) {
            _private_linkedAccountsManager.stop();
        }
        if(_private_applicationsManager != null) {
            _private_applicationsManager.stop();
        }
        if(_private_directionsManager != null) {
            _private_directionsManager.stop();
        }
        if(_private_favoritesManager != null) {
            _private_favoritesManager.stop();
        }
        if(_private_recipientsManager != null) {
            _private_recipientsManager.stop();
        }
        if(_private_messagesManager != null) {
            _private_messagesManager.stop();
        }
        if(_private_placesManager != null) {
            _private_placesManager.stop();
        }
        if(_private_networkManager != null) {
            _private_networkManager.stop();
        }
        if(_private_locationManager != null) {
            _private_locationManager.stop();
        }
        if(_private_userManager != null) {
            _private_userManager.stop();
        }
        if(_private_historyManager != null) {
            _private_historyManager.stop();
        }
        if(_private_groupManager != null) {
            _private_groupManager.stop();
        }
        if(_private_cardManager != null) {
            _private_cardManager.stop();
        }
        if(_private_poiManager != null) {
            _private_poiManager.stop();
        }

        // remove all listeners as we are now fully stopped
        _private_eventSink.removeAllListeners();

        // shutdown debugging system
        Debug.stop(p);
    }

    @Override
    public boolean isFirstLaunch()
    {
        return _private_config.isFirstLaunch();
    }

    @Override
    public boolean isStarted()
    {
        return _private_started;
    }

    /**
     * Works as a reference count of callers that want the instance active, and returns -1 when not
     * started. For example, two setActive(true) calls give 2; one false gives 1 and the instance
     * stays active; a second false gives 0 and deactivation begins. An extra false is clamped back
     * to 0.
     */
    @Override
    public int setActive(boolean active)
    {
        // exit immediately if not started
        if(!_private_started)
        {
            return -1;
        }

        // update active reference count
        _private_activeReferences += (active ? 1 : -1);
        if(_private_activeReferences <= 0)
        {
            _private_activeReferences = 0;
            // Deactivation is considered only on the transition from active, and only when no
            // deactivation is already queued, so at most one DeactivateTask is pending.
            if(_private_active)
            {
                // check if a deactivate was queued up
                if(_private_pendingDeactivation == null)
                {
                    // In background mode 2, deactivation is deferred by 2000 handler time units,
                    // so a quick setActive(true) within that window cancels it. In any other mode
                    // the instance deactivates immediately.
                    if(Concurrent.getBackgroundMode() == 2)
                    {
                        // schedule a pending deactivation
                        _private_pendingDeactivation = new DeactivateTask(Helpers.wrapThis(this));
                        _handler.postDelayed(_private_pendingDeactivation, 2000);
                    }
                    else
                    {
                        // no need to wait to deactivate, just do it
                        setActiveState(false);
                    }
                }
            }
        }
        else
        {
            // if we have a deactivation pending, cancel it
            if(_private_pendingDeactivation != null)
            {
                _handler.cancel(_private_pendingDeactivation);
                _private_pendingDeactivation = null;
            }

            // make sure we are active
            if(!_private_active)
            {
                setActiveState(true);
            }
        }

        // return the total number of active users
        Debug.log(1, "[Briroto.setActive] Active references: " + Helpers.toString(_private_activeReferences));
        return _private_activeReferences;
    }

    /**
     * Applies an active-state transition and does nothing when the state is unchanged. Config is
     * saved before going inactive, then the flag, the job queue and every manager are updated.
     * After that the method decides whether to post data, refreshes push availability, notifies
     * listeners and resyncs the corrected time.
     */
    private void setActiveState(boolean active)
    {
        // make sure we are not already in this state
        if(_private_active == active)
        {
            return;
        }

        // store new active state now
        if(!active)
        {
            // Saving happens before the managers are told they are inactive, so the settings are
            // on disk before background work winds down.
            _private_config.save();
        }
        _private_active = active;

        // notify job queue
        _jobQueue.setActive(active);

        // notify all our managers
        _private_handlerManager.setActive(active);
        _private_serviceWrapper.setActive(_private_active);
        _private_postRequest.setActive(_private_active);
        _private_handoffManager.setActive(_private_active);
        // These getters create their managers on first use, so the first activation also
        // instantiates the notification center, image cache, wifi, directions, location, user and
        // history managers.
        getNotificationCenter().setActive(_private_active);
        getImageCachePrivate().setActive(_private_active);
        getWifiManager().setActive(_private_active);
        getDirectionsManagerPrivate().setActive(_private_active);
        getLocationManagerPrivate().setActive(_private_active);
        getUserManagerPrivate().setActive(_private_active);
        getHistoryManagerPrivate().setActive(_private_active);
        // The card manager is null when config disables cards, so it is the only one checked here.
        GCardManagerPrivate cardManagerPrivate = getCardManagerPrivate();
        if(cardManagerPrivate != null) {
            cardManagerPrivate.setActive(_private_active);
        }

        // if we went active, ensure we try and post up data
        boolean post = okToPost();
        if(post) {
            _private_postRequest.doPost();
        }

        // update push availablity based on current state
        getNetworkManagerPrivate().updatePushAvailability();

        // send out activity changed event to listeners
        GBrirotoPrivate p = Helpers.wrapThis(this);
        // Listeners receive the activity-change event (type 1, code 16777216) after every manager
        // already reflects the new state.
        eventsOccurred(p, 1, 16777216, null);

        // make sure our best guess of time is resynced now (if needed)
        _private_correctedTime.stateChanged();

        // log this in
        _private_diagnosticsManager.logEvent(Helpers.staticString("platform"), Helpers.staticString("state"), Helpers.staticString(_private_active ? "active" : "inactive"));
        Debug.log(3, Helpers.staticString("[Briroto.setActive] active:") + (_private_active ? "true" : "false") + " post:" + (post ? "true" : "false"));
    }

    @Override
    public boolean isActive()
    {
        return _private_active;
    }

    /**
     * Returns null while stopped. When config holds no token but the server poster already has
     * one, that token is passed back to updateAccessToken.
     */
    @Override
    public String getAccessToken()
    {
        if(!_private_started) {
            return null;
        }
        String token = _private_config.getAccessToken();
        if(token == null)
        {
            String serverToken = _private_postRequest.getAccessToken();
            if(serverToken != null)
            {
                _private_postRequest.updateAccessToken(serverToken);
            }
        }
        return token;
    }

    @Override
    public GConfig getConfig()
    {
        return _private_config;
    }

    @Override
    public GBatteryManager getBatteryManager()
    {
        // Available only after the first start; it stays available after stop because
        // _private_initialized is never cleared.
        return _private_initialized ? _private_batteryManager : null;
    }

    /**
     * Lazy getters of this form create their manager once, and only after the first start. They
     * start it only while started, so a manager first requested after stop() is created but left
     * unstarted.
     */
    @Override
    public GLocationManager getLocationManager()
    {
        if(!_private_initialized)
        {
            return null;
        }

        if(_private_locationManager == null)
        {
            // create and remember the location manager
            _private_locationManager = new LocationManagerImpl();
            if(_private_started)
            {
                _private_locationManager.start(Helpers.wrapThis(this));
            }
        }

        // return singleton instance
        return _private_locationManager;
    }

    @Override
    public GUserManager getUserManager()
    {
        if(!_private_initialized)
        {
            return null;
        }

        if(_private_userManager == null)
        {
            // create and remember the user manager
            _private_userManager = new UserManagerImpl();
            if(_private_started)
            {
                // The user manager is started with the current account read from config at the
                // moment of creation.
                _private_userManager.start(Helpers.wrapThis(this), _private_config.getCurrentAccount());
            }
        }

        // return singleton instance
        return _private_userManager;
    }

    @Override
    public GHistoryManager getHistoryManager()
    {
        if(!_private_initialized)
        {
            return null;
        }

        // The history manager can be created only on the main thread. A first request from any
        // other thread returns null, and every caller of getHistoryManagerPrivate then receives
        // null. Once created, it is returned on any thread.
        if(_private_historyManager == null)
        {
            // special case since history can only be created from main app thread
            if(!_handler.isMainThread()) {
                return null;
            }

            // create and remember the history manager
            _private_historyManager = new HistoryManagerImpl();
            if(_private_started)
            {
                _private_historyManager.start(Helpers.wrapThis(this));
            }
        }

        // return singleton instance
        return _private_historyManager;
    }

    @Override
    public GGroupManager getGroupManager()
    {
        if(!_private_initialized)
        {
            return null;
        }

        if(_private_groupManager == null)
        {
            // create and remember the group manager
            _private_groupManager = new GroupManagerImpl();
            if(_private_started)
            {
                _private_groupManager.start(Helpers.wrapThis(this));
            }
        }

        // return singleton instance
        return _private_groupManager;
    }

    @Override
    public GNetworkManager getNetworkManager()
    {
        if(!_private_initialized)
        {
            return null;
        }

        if(_private_networkManager == null)
        {
            // create and remember the network manager
            _private_networkManager = new NetworkManager();
            if(_private_started)
            {
                _private_networkManager.start(Helpers.wrapThis(this));
            }
        }

        // return singleton instance
        return _private_networkManager;
    }

    @Override
    public GLinkedAccountsManager getLinkedAccountsManager()
    {
        if(!_private_initialized)
        {
            return null;
        }

        if(_private_linkedAccountsManager == null)
        {
            // create and remember the linked accounts manager
            _private_linkedAccountsManager = new LinkedAccountsManager();
            if(_private_started)
            {
                _private_linkedAccountsManager.start(Helpers.wrapThis(this));
            }
        }

        // return singleton instance
        return _private_linkedAccountsManager;
    }

    @Override
    public GPairingManager getPairingManager()
    {
        if(!_private_initialized)
        {
            return null;
        }

        if(_private_pairingManager == null)
        {
            _private_pairingManager = new PairingManager();
            if(_private_started)
            {
                _private_pairingManager.start(Helpers.wrapThis(this));
            }
        }

        // return singleton instance
        return _private_pairingManager;
    }

    @Override
    public GApplicationsManager getApplicationsManager()
    {
        if(!_private_initialized)
        {
            return null;
        }

        if(_private_applicationsManager == null)
        {
            // create and remember the applications manager
            _private_applicationsManager = new ApplicationsManagerImpl();
            if(_private_started)
            {
                _private_applicationsManager.start(Helpers.wrapThis(this));
            }
        }

        // return singleton instance
        return _private_applicationsManager;
    }

    /**
     * Gated on started rather than initialized, so the new manager can always be started
     * immediately; after stop this returns null even if a manager exists.
     */
    @Override
    public GDirectionsManager getDirectionsManager()
    {
        if(!_private_started)
        {
            return null;
        }

        if(_private_directionsManager == null)
        {
            // create and remember the directions manager
            _private_directionsManager = new DirectionsManagerImpl();
            _private_directionsManager.start(Helpers.wrapThis(this));
        }

        // return singleton instance
        return _private_directionsManager;
    }

    /**
     * The constructor already creates this manager, so the getter mostly acts as a started gate
     * that returns null after stop.
     */
    @Override
    public GTriggersManager getTriggersManager()
    {
        if(!_private_started)
        {
            return null;
        }

        if(_private_triggersManager == null)
        {
            // create and remember the triggers manager
            _private_triggersManager = new TriggersManagerImpl();
            _private_triggersManager.start(Helpers.wrapThis(this));
        }

        // return singleton instance
        return _private_triggersManager;
    }

    @Override
    public GPlaceSearchEngine getPlaceSearchEngine()
    {
        if(!_private_started)
        {
            return null;
        }

        if(_private_placeSearchEngine == null)
        {
            // create and remember the place search engine
            _private_placeSearchEngine = new PlaceSearchEngineImpl();
            _private_placeSearchEngine.start(Helpers.wrapThis(this));
        }

        // return singleton instance
        return _private_placeSearchEngine;
    }

    /**
     * Returned in every state, including before start and after stop.
     */
    @Override
    public GHandoffManager getHandoffManager()
    {
        // return singleton instance
        return _private_handoffManager;
    }

    /**
     * Created on first use with the platform context; it does not depend on started, so
     * canDeviceSendSms works before start.
     */
    @Override
    public GSmsProvider getSmsProvider()
    {
        if(_private_smsProvider == null)
        {
            _private_smsProvider = HalFactory.createSmsProvider(_private_contextHolder.getContext());
        }
        return _private_smsProvider;
    }

    @Override
    public String cleanupInviteCode(String code)
    {
        return TicketCode.cleanupInviteCode(code);
    }

    /**
     * Codes are compared by their numeric form, so differently formatted spellings of the same
     * code match. Two codes that both convert to 0 compare as unequal.
     */
    @Override
    public boolean compareInviteCodes(String code1, String code2)
    {
        long num1 = TicketCode.toLong(code1);
        long num2 = TicketCode.toLong(code2);
        return ((num1 == num2) && (num1 != 0));
    }

    @Override
    public GEventSink decodeInvite(String inviteCode, int flags)
    {
        return decodeInvite(inviteCode, flags, null);
    }

    /**
     * Returns null when stopped, when cleanup yields null, or when the code's aspect is 0.
     * Otherwise it returns a sink at once, and the result is delivered to it asynchronously or by
     * an immediate failure event.
     */
    @Override
    public GEventSink decodeInvite(String inviteCode, int flags, GInvite settings)
    {
        // cleanup the invite code
        final String code = TicketCode.cleanupInviteCode(inviteCode);
        if(!_private_started || (code == null))
        {
            return null;
        }

        // log that we are decoding an invite
        Debug.log(1, "[Briroto.decodeInvite] Code: " + code);

        // generate sink
        final int aspect = TicketCode.getInviteAspect(TicketCode.base32ToLong(code));
        if(aspect == 0) {
            return null;
        }
        GEventSink sink = new ConfirmationSink();
        // The cleaned code is stored on the sink under a fixed context key, so listeners can tell
        // which code a result belongs to.
        sink.associateContext(281474976710657L, code);

        // parse ticket and send to server
        GBrirotoPrivate getsie = Helpers.wrapThis(this);
        // Aspects 1 and 2 go to the server as an invite request; aspect 3 goes to the card
        // manager. Aspect 3 with cards disabled, and any other aspect, gets an immediate event of
        // type 2 and code 2 on the sink.
        if((aspect == 1) || (aspect == 2)) {
            InviteRequest invite = new InviteRequest(getsie, code, sink, flags, settings);
            _private_postRequest.invokeEndpoint(invite, true);
        } else if(aspect == 3) {
            if(_private_config.areCardsEnabled()) {
                getCardManagerPrivate().decodeInvite(sink, code, flags, settings);
            } else {
                // cards are disabled within the config
                sink.eventsOccurred(getsie, 2, 2, code);
            }
        } else {
            // unknown/unhandled invite
            sink.eventsOccurred(getsie, 2, 2, code);
        }
        return sink;
    }

    /**
     * Returns true whenever the instance is started and the string is non-empty, even if nothing
     * useful was found. Invite codes and public groups are handled only for a supported server.
     * The viewer token, ticket, screen and log level are applied in every case.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean openUrl(String str, int flags, GInvite settings)
    {
        // make sure we are started and have valid input
        if(!_private_started || Helpers.isEmpty(str))
        {
            return false;
        }

        // log the open request
        Debug.log(1, "[Briroto.openUrl] Message: " + str);

        // parse the provided string
        GBriroto briroto = Helpers.wrapThis(this);
        UrlParser parser = new UrlParser();
        parser.parseUrls(str, _private_config.getSupportedServersAndSchemes(), false);

        // check if we have new initial profile data
        applyInitialProfile(parser.getInitialNickname(), parser.getInitialAvatar());

        // check if we have valid server
        String server = parser.getServer();
        if(_private_config.isServerSupported(server))
        {
            // check if we have invite codes
            GArray<String> codes = parser.getInviteCodes();
            if(codes != null)
            {
                int inviteCount = codes.length();
                if(inviteCount > 0)
                {
                    // collect the sinks for all of the codes
                    GVector<GEventSink> sinks = new GVector<GEventSink>(inviteCount);
                    // Codes that fail to decode yield null and are left out, so the vector can be
                    // shorter than the code list and can be empty when the event fires.
                    for(int ii=0; ii<inviteCount; ++ii)
                    {
                        // decode invite code and store off in sink
                        GEventSink sink = decodeInvite(codes.at(ii), flags, settings);
                        if(sink != null)
                        {
                            sinks.addElement(sink);
                        }
                    }

                    // now that codes are decoded, alert the host app
                    eventsOccurred(briroto, 65538, 1, sinks);
                }
            }

            // check if we have public group ids
            GArray<String> groups = parser.getPublicGroups();
            if(groups != null)
            {
                int groupCount = groups.length();
                if(groupCount > 0)
                {
                    // create vector to hold viewed groups
                    GVector<GGroup> subgroups = new GVector<GGroup>(groupCount);
                    for(int ii = 0; ii < groupCount; ++ii)
                    {
                        String groupId = groups.at(ii);
                        // With flag bit 1 set, each group is auto-accepted by sending an event of
                        // type 9 to the group manager. Such groups are not added to subgroups, so
                        // with every group auto-accepted the event below carries an empty vector.
                        if((flags & 1) != 0)
                        {
                            // handle auto accept
                            GroupInviteImpl invite = new GroupInviteImpl(groupId, settings);
                            getGroupManager().eventsOccurred(briroto, 9, 1, invite);
                        }
                        else
                        {
                            // fetch group by id
                            GGroup group = getGroupManager().viewGroup(groupId);
                            subgroups.addElement(group);
                        }
                    }

                    // now that groups are handled, alert the host app
                    eventsOccurred(briroto, 65538, 8, subgroups);
                }
            }
        }
        else
        {
            // For an unsupported server, listeners receive the server string with code 32768
            // instead of any invite or group handling.
            eventsOccurred(briroto, 65538, 32768, server);
        }

        // store the viewer token
        String viewer = parser.getViewer();
        if(!Helpers.isEmpty(viewer))
        {
            _private_config.setViewerToken(viewer);
        }

        // alert any listeners about the decoded ticket
        GTicket ticket = parser.getTicket();
        if(ticket != null)
        {
            eventsOccurred(briroto, 65538, 2, ticket);
        }

        // alert any listeners about the decoded screen
        String screen = parser.getScreen();
        if(screen != null)
        {
            eventsOccurred(briroto, 65538, 4, screen);
        }

        // update logging level from the parser
        String fileLevel = parser.getLogLevel();
        if(!Helpers.isEmpty(fileLevel))
        {
            // A single level string sets both the file and debug levels; they are saved and pushed
            // to Debug before the event.
            _private_config.setFileLevel(fileLevel);
            _private_config.setDebugLevel(fileLevel);
            _private_config.save();
            Debug.updateLevels(_private_config);
            long warning = 5;
            // The event code depends on the resulting file level: below 5 gives 128, and 5 or
            // above gives 256. For example, level 3 gives 128 and level 5 gives 256, because 5 > 5
            // is false.
            eventsOccurred(briroto, 65538, warning > _private_config.getFileLevel() ? 128 : 256, null);
        }

        // we handled this
        return true;
    }

    /**
     * Parses with the same supported-server list as openUrl but acts on nothing and needs no
     * start; null or empty input returns null.
     */
    @Override
    public GArray<String> extractInviteCodes(String message)
    {
        if(Helpers.isEmpty(message))
        {
            return null;
        }
        UrlParser parser = new UrlParser();
        parser.parseUrls(message, _private_config.getSupportedServersAndSchemes(), false);
        return parser.getInviteCodes();
    }

    /**
     * Converts the raw code with toLong, while decodeInvite cleans the code and uses base32ToLong.
     * Empty input or a code converting to 0 gives aspect 0.
     */
    @Override
    public int getInviteAspect(String inviteCode)
    {
        if(Helpers.isEmpty(inviteCode))
        {
            return 0;
        }
        long word = TicketCode.toLong(inviteCode);
        if(0 == word)
        {
            return 0;
        }
        return TicketCode.getInviteAspect(word);
    }

    @Override
    public GImage createInviteSnapshot(String inviteCode, GPrimitive primitive, GPrimitive auxiliary)
    {
        // A snapshot is attempted only when the instance is started and the server poster's auth
        // state is 3.
        if(!Helpers.isEmpty(inviteCode) && (primitive != null) &&
            _private_started && (3 == _private_postRequest.getAuthState()))
        {
            // The image is returned empty at once. The request job runs on the image cache's own
            // job queue and fills it in later.
            AvatarImage image = new AvatarImage();
            GImageCachePrivate imageCache = getImageCachePrivate();
            imageCache.getJobQueue().addJob(new InviteSnapshotRequest(Helpers.wrapThis(this), image, inviteCode, primitive, auxiliary));
            return image;
        }
        return null;
    }

    @Override
    public GTicket viewTicket(GUserTicket ticket)
    {
        if(!_private_started)
        {
            return null;
        }
        return getUserManagerPrivate().viewTicket(ticket);
    }

    /**
     * Needs both a started instance and recorded consent; either missing returns false and nothing
     * is sent.
     */
    @Override
    public boolean sendTicket(GTicket ticket)
    {
        // check all configurations first
        if(!_private_started)
        {
            return false;
        }
        if(!_private_consentManager.hasConsent())
        {
            return false;
        }

        // have history manager handle sending ticket
        return getHistoryManagerPrivate().sendTicket(ticket);
    }

    /**
     * Acts only when the ticket has exactly one invite and ticket state 1; in every other case the
     * call returns silently. The invite gets the current brand and is added as a recipient before
     * the request is posted.
     */
    @Override
    public void requestTicket(GTicket ticket)
    {
        // check all configurations first
        if(!_private_started)
        {
            return;
        }

        // check if we have a valid recipient
        GInvite invite = null;
        GArray<GInvite> recipients = (ticket != null) ? ticket.getInvites() : null;
        if((recipients != null) && (1 == recipients.length()))
        {
            invite = recipients.at(0);
        }

        // validate the ticket and send request
        if((ticket != null) && (invite != null) && (1 == ticket.getState()))
        {
            invite.applyBrand(_private_brand);
            GRecipientsManager recipientsManager = getRecipientsManager();
            recipientsManager.addRecipient(invite);
            // The casts require the ticket and invite to be the library's own private
            // implementations.
            CreateRequestJob job = new CreateRequestJob(Helpers.wrapThis(this), (GTicketPrivate)ticket, (GInvitePrivate)invite);
            _private_postRequest.invokeEndpoint(job, true);
        }
    }

    @Override
    public int canDeviceSendSms()
    {
        return getSmsProvider().canDeviceSendSms();
    }

    /**
     * Modes 1 and 3 are always accepted. Mode 2 is accepted only when canDeviceSendSms does not
     * report 3. Any other value, or a rejected 2, keeps the previous mode.
     */
    @Override
    public void setSmsSendMode(int mode)
    {
        // store new mode based on valid input
        if(1 == mode)
        {
            _private_smsSendMode = mode;
        }
        else if(3 == mode)
        {
            _private_smsSendMode = mode;
        }
        else if(2 == mode)
        {
            if(3 != canDeviceSendSms())
            {
                _private_smsSendMode = mode;
            }
        }
    }

    @Override
    public int getSmsSendMode()
    {
        return _private_smsSendMode;
    }

    /**
     * Like the other option setters gated this way, it works only while not started, so the value
     * is fixed for the whole started period.
     */
    @Override
    public void enableSmsScraping(boolean enabled)
    {
        if(_private_started)
        {
            return;
        }
        _private_smsScrapingEnabled = enabled;
    }

    @Override
    public boolean isSmsScrapingEnabled()
    {
        return _private_smsScrapingEnabled;
    }

    /**
     * Any mode value is stored. While started, only mode 2 turns ETA on in the directions manager
     * and every other value turns it off; before start the value is only stored.
     */
    @Override
    public void setEtaMode(int mode)
    {
        _private_etaMode = mode;
        if(_private_started)
        {
            if(2 == mode)
            {
                getDirectionsManagerPrivate().setEtaEnabled(true);
            }
            else
            {
                getDirectionsManagerPrivate().setEtaEnabled(false);
            }
        }
    }

    @Override
    public int getEtaMode()
    {
        return _private_etaMode;
    }

    /**
     * Changes are accepted only while not started, and getExpireOnArrival reports -1 while
     * started.
     */
    public void setExpireOnArrival(int expireOnArrival)
    {
        if(_private_started)
        {
            return;
        }
        _private_config.setExpireOnArrival(expireOnArrival);
    }

    public int getExpireOnArrival()
    {
        if(_private_started)
        {
            return -1;
        }
        return _private_config.getExpireOnArrival();
    }

    @Override
    public void showDebugView()
    {
        DebugBase.showDebugView(Helpers.wrapThis(this));
    }

    /**
     * Both levels must be within 1..7; if either is out of range, neither is applied. Unlike the
     * single-level overrides below, nothing is saved to config.
     */
    @Override
    public void overrideLoggingLevels(int fileLevel, int debugLevel)
    {
        if(fileLevel < 1 || fileLevel > 7) {
            return;
        }
        if(debugLevel < 1 || debugLevel > 7) {
            return;
        }
        Debug.overrideLoggingLevels(fileLevel, debugLevel);
    }

    @Override
    public String getLogFile()
    {
        // Asks Debug for the log file that matches the current system time.
        return Debug.getLogFile(Concurrent.getTime());
    }

    @Override
    public GArray<GEventSink> findSinks(GEventListener listener)
    {
        // A null listener returns null without a search.
        if(listener == null)
        {
            return null;
        }
        return SinkFinder.findSinks(Helpers.wrapThis(this), listener);
    }

    @Override
    public void setRestoreHistory(boolean restore)
    {
        if(_private_started)
        {
            return;
        }
        _private_restoreHistory = restore;
    }

    @Override
    public boolean isHistoryRestored()
    {
        return _private_restoreHistory;
    }

    /**
     * Accepts 0, any positive value and -1; any other negative is ignored. For example, -5 leaves
     * the old value and -1 restores the default.
     */
    @Override
    public void setHistoryLookback(long lookback)
    {
        if(((lookback < 0) && (-1 != lookback)))
        {
            return;
        }
        _private_historyLookback = lookback;
    }

    @Override
    public long getHistoryLookback()
    {
        return _private_historyLookback;
    }

    @Override
    public void allowSiblingTickets(boolean allow)
    {
        if(_private_started)
        {
            return;
        }
        _private_siblingTicketsAllowed = allow;
    }

    @Override
    public boolean areSiblingTicketsAllowed()
    {
        return _private_siblingTicketsAllowed;
    }

    @Override
    public void enableInviteViewersTracking(boolean enable)
    {
        if(_private_started)
        {
            return;
        }
        _private_inviteViewersTracking = enable;
    }

    @Override
    public boolean isInviteViewersTrackingEnabled()
    {
        return _private_inviteViewersTracking;
    }

    @Override
    public boolean hasUserAccount()
    {
        return (_private_config.getCurrentAccount() != null);
    }

    @Override
    public void setBrand(String brand)
    {
        // Null or empty brands are stored unchanged, and other brands are lower-cased.
        // requestTicket applies the stored value to invites.
        if(Helpers.isEmpty(brand))
        {
            _private_brand = brand;
        }
        else
        {
            _private_brand = brand.toLowerCase();
        }
    }

    @Override
    public String getBrand()
    {
        return _private_brand;
    }

    @Override
    public void enableApplicationsManager(boolean enable)
    {
        if(_private_started)
        {
            return;
        }
        _private_applicationsManagerEnabled = enable;
    }

    @Override
    public boolean isApplicationsManagerEnabled()
    {
        return _private_applicationsManagerEnabled;
    }

    @Override
    public String getBaseUrl()
    {
        return _private_baseUrl;
    }

    @Override
    public String getApiKey()
    {
        return _private_apiKey;
    }

    @Override
    public String getPrefix()
    {
        return _private_prefix;
    }

    @Override
    public void verify()
    {
        _private_contextHolder.verifyFullConfiguration(Helpers.wrapThis(this));
    }

    @Override
    public String getApiVersion() {
        // Builds a dotted string from three numeric parts; getApiVersionFull appends one more
        // dotted part.
        return new StringBuilder(10).append(2).append('.').append(48).append('.').append(172).toString();
    }

    @Override
    public String getApiVersionFull() {
        return new StringBuilder(20).append(getApiVersion()).append('.').append(1).toString();
    }

    @Override
    public void registerDeviceToken(String token)
    {
        // call the other registration
        registerDeviceToken(Platform.getPushType(), token);
    }

    /**
     * Requires a started instance and a non-empty type and token. Push availability is refreshed
     * even when the token is unchanged; the registration request goes out only when the token
     * differs from the one stored for that type.
     */
    @Override
    public void registerDeviceToken(String type, String token)
    {
        if(!_private_started || Helpers.isEmpty(type) || Helpers.isEmpty(token))
        {
            return;
        }

        // log that we are registering the device token
        Debug.log(2, "[Briroto.registerDeviceToken]");

        // update push availability
        GNetworkManagerPrivate networkManager = getNetworkManagerPrivate();
        networkManager.updatePushAvailability();

        // check if token actually changed
        String oldToken = _private_config.getRegistrationToken(type);
        if(Helpers.safeEquals(oldToken, token))
        {
            return;
        }

        // fire a request to register the device
        GBrirotoPrivate p = Helpers.wrapThis(this);
        DeviceRegistrationRequest request = new DeviceRegistrationRequest(p, type, token);
        _private_postRequest.invokeEndpoint(request, true);
    }

    @Override
    public void unregisterDeviceToken()
    {
        // call the other unregistration
        unregisterDeviceToken(Platform.getPushType());
    }

    /**
     * Unlike registration, it sends a request with a null token every time, without checking what
     * is stored.
     */
    @Override
    public void unregisterDeviceToken(String type)
    {
        if(!_private_started || Helpers.isEmpty(type))
        {
            return;
        }

        // log that we are unregistering the device token
        Debug.log(2, "[Briroto.unregisterDeviceToken]");

        // update push availability
        GNetworkManagerPrivate networkManager = getNetworkManagerPrivate();
        networkManager.updatePushAvailability();

        // fire a request to unregister the device
        GBrirotoPrivate p = Helpers.wrapThis(this);
        DeviceRegistrationRequest request = new DeviceRegistrationRequest(p, type, null);
        _private_postRequest.invokeEndpoint(request, true);
    }

    @Override
    public boolean hasValidDeviceToken()
    {
        return hasValidDeviceToken(Platform.getPushType());
    }

    /**
     * Reads only the stored token for the type, so the answer does not depend on whether the
     * instance is started.
     */
    @Override
    public boolean hasValidDeviceToken(String type)
    {
        return !Helpers.isEmpty(_private_config.getRegistrationToken(type));
    }

    @Override
    public void handleRemoteNotification(String jsonPayload)
    {
        handleRemoteNotification(jsonPayload, null);
    }

    @Override
    public void handleRemoteNotification(String jsonPayload, String profilePayload)
    {
        // The start check matters because getNotificationCenter returns null while stopped.
        if(!_private_started)
        {
            return;
        }

        // log that we are handling a remote push notification
        Debug.log(2, "[Briroto.handleRemoteNotification] PUSH notification was received");
        Debug.dumpPackets(jsonPayload);

        // have notification center handle the actual push notification
        GNotificationCenter notificationCenter = getNotificationCenter();
        notificationCenter.handle(jsonPayload, profilePayload);
    }

    @Override
    public void enablePushEchoing(boolean enable)
    {
        _private_pushEchoing = enable;
    }

    @Override
    public boolean isPushEchoingEbabled()
    {
        return _private_pushEchoing;
    }

    /**
     * False whenever inactive. Otherwise true if tracked users, tracked groups or, with cards
     * enabled, tracked cards are active. The config check comes first because getCardManager
     * returns null when cards are disabled.
     */
    private boolean isWatching()
    {
        if(!_private_active) {
            return false;
        }
        if                                          (getUserManager().anyActiveTracked()) {
            return true;
        }
        if                                           (getGroupManager().anyActiveTracked()) {
            return true;
        }
        return (_private_config.areCardsEnabled() && getCardManager().anyActiveTracked());
    }

    /**
     * Sharing requires both the config sharing setting and an active history entry.
     * _private_sharing keeps the last reported value, so listeners get 8192 only when sharing
     * begins and 16384 only when it ends, not on every call.
     */
    @Override
    public boolean isSharing()
    {
        boolean sharing = _private_config.isSharingLocation() && getHistoryManager().anyActive(false);
        if(sharing != _private_sharing)
        {
            _private_sharing = sharing;
            int mask = _private_sharing ? 8192 : 16384;
            GBrirotoPrivate briroto = Helpers.wrapThis(this);
            eventsOccurred(briroto, 65538, mask, null);
        }
        return sharing;
    }

    @Override
    public boolean isSharingSiblings()
    {
        // Counts only while active, and calls the history manager for the siblings case.
        return _private_active && getHistoryManager().anyActive(true);
    }

    /**
     * Adjusts location updates and keep-awake first as side effects. A bad battery blocks posting
     * regardless of the other conditions. Otherwise posting is allowed when sharing, watching
     * others, sharing siblings, or when the server poster has queued data.
     */
    @Override
    public boolean okToPost()
    {
        // start or stop location updates depending on sharing state
        boolean sharing = isSharing();
        getLocationManagerPrivate().startStopLocation(sharing);

        // update the keep-awake state
        getBatteryManagerPrivate().setKeepAwake();

        // battery has highest priority
        if(!getBatteryManager().isBatteryOk()) {
            return false;
        }

        // otherwise return true if we either have a ticket, are watching others, or have data to post
        return (sharing || isWatching() || isSharingSiblings() || _private_postRequest.haveDataToPost());
    }

    @Override
    public void startStopLocation()
    {
        getLocationManagerPrivate().startStopLocation(isSharing());
    }

    @Override
    public GContextHolder getContextHolder()
    {
        return _private_contextHolder;
    }

    /**
     * Does nothing while stopped or when both values are empty; a single non-empty value is enough
     * to go on.
     */
    @Override
    public void applyInitialProfile(String nickname, String avatar)
    {
        if(!_private_started)
        {
            return;
        }

        // check if we have input
        if(Helpers.isEmpty(nickname) && Helpers.isEmpty(avatar))
        {
            return;
        }

        // check if we have new profile data that is useful
        InitialProfileApplier applier = new InitialProfileApplier();
        applier.apply(Helpers.wrapThis(this), nickname, avatar);
    }

    @Override
    public GDiagnosticsManager getDiagnosticsManager()
    {
        return _private_diagnosticsManager;
    }

    /**
     * Has no initialized gate, so it can be created before start. In that case start() starts it;
     * after stop it is created unstarted.
     */
    @Override
    public GRecipientsManager getRecipientsManager()
    {
        if(_private_recipientsManager == null)
        {
            // create and remember the recipients manager
            _private_recipientsManager = new RecipientsManager();
            if(_private_started)
            {
                _private_recipientsManager.start(Helpers.wrapThis(this));
            }
        }

        // return singleton instance
        return _private_recipientsManager;
    }

    @Override
    public GFavoritesManager getFavoritesManager()
    {
        if(_private_favoritesManager == null)
        {
            // create favorites
            _private_favoritesManager = new FavoritesManagerImpl();
            // Favorites are loaded from prefix-scoped storage as soon as the object is created, so
            // stored favorites are present even before start.
            _private_favoritesManager.load(_private_contextHolder, _private_prefix);

            // fire start if needed
            if(_private_started)
            {
                _private_favoritesManager.start(Helpers.wrapThis(this));
            }
        }
        return _private_favoritesManager;
    }

    @Override
    public GCardManager getCardManager()
    {
        // Returns null whenever config disables cards, even if a card manager was created earlier
        // while cards were enabled.
        if(!_private_initialized || !_private_config.areCardsEnabled())
        {
            return null;
        }

        if(_private_cardManager == null)
        {
            // create and remember the card manager
            _private_cardManager = new CardManagerImpl();
            if(_private_started)
            {
                _private_cardManager.start(Helpers.wrapThis(this));
            }
        }

        // return singleton instance
        return _private_cardManager;
    }

    @Override
    public GPoiManager getPoiManager()
    {
        // Same rule as cards, driven by the POI setting in config.
        if(!_private_initialized || !_private_config.arePoisEnabled())
        {
            return null;
        }

        if(_private_poiManager == null)
        {
            // create and remember the poi manager
            _private_poiManager = new PoiManager();
            if(_private_started)
            {
                _private_poiManager.start(Helpers.wrapThis(this));
            }
        }

        // return singleton instance
        return _private_poiManager;
    }

    @Override
    public GMessagesManager getMessagesManager()
    {
        if(_private_messagesManager == null)
        {
            // create messages
            _private_messagesManager = new MessagesManagerImpl();
            // Like favorites, messages load from storage on creation, independent of start.
            _private_messagesManager.load(_private_contextHolder, _private_prefix);

            // fire start if needed
            if(_private_started)
            {
                _private_messagesManager.start(Helpers.wrapThis(this));
            }
        }
        return _private_messagesManager;
    }

    @Override
    public GWifiManager getWifiManager()
    {
        if(_private_wifiManager == null)
        {
            // create and remember the wifi manager
            _private_wifiManager = new WifiManagerImpl();
            if(_private_started)
            {
                _private_wifiManager.start(Helpers.wrapThis(this));
            }
        }

        // return singleton instance
        return _private_wifiManager;
    }

    @Override
    public GPlacesManager getPlacesManager()
    {
        if(_private_placesManager == null)
        {
            // create places
            _private_placesManager = new PlacesManagerImpl();
            // Places are loaded the same way on creation and started only if the instance is
            // already started.
            _private_placesManager.load(_private_contextHolder, _private_prefix);

            // fire start if needed
            if(_private_started)
            {
                _private_placesManager.start(Helpers.wrapThis(this));
            }
        }
        return _private_placesManager;
    }

    @Override
    public GImageCache getImageCache()
    {
        // Gated on started; a new cache is started immediately because that gate guarantees a
        // started instance.
        if(!_private_started)
        {
            return null;
        }

        if(_private_imageCache == null)
        {
            // create and remember the image cache
            _private_imageCache = new ImageCacheImpl();
            _private_imageCache.start(Helpers.wrapThis(this));
        }

        // return singleton instance
        return _private_imageCache;
    }

    @Override
    public GConsentManager getConsentManager()
    {
        // The constructor always creates this manager, so the lazy branch is only a fallback.
        if(_private_consentManager == null)
        {
            // create and remember the consent manager
            _private_consentManager = new ConsentManagerImpl();
            if(_private_started)
            {
                _private_consentManager.start(Helpers.wrapThis(this));
            }
        }

        // return singleton instance
        return _private_consentManager;
    }

    /**
     * Values outside 1..7 are ignored. A valid level is applied to Debug and also written into
     * config under a fixed key and saved, so it persists.
     */
    @Override
    public void overrideDebugLoggingLevel(int level)
    {
        if(level < 1 || level > 7) {
            return;
        }
        Debug.overrideDebugLoggingLevel(level);

        // update local option
        _private_config.getContents().put(Helpers.staticString("g.dbgLog"), level);
        _private_config.save();
    }

    @Override
    public int getDebugLoggingLevel()
    {
        return Debug.getDebugLoggingLevel();
    }

    @Override
    public void overrideFileLoggingLevel(int level)
    {
        // Same range and persistence rule as the debug level, stored under its own key.
        if(level < 1 || level > 7) {
            return;
        }
        Debug.overrideFileLoggingLevel(level);

        // update local option
        _private_config.getContents().put(Helpers.staticString("g.fileLog"), level);
        _private_config.save();
    }

    @Override
    public int getFileLoggingLevel()
    {
        return Debug.getFileLoggingLevel();
    }

    @Override
    public void setBuildName(String name)
    {
        // Writes a static field, so the name is shared by every instance in the process.
        StaticConfig.BUILD_NAME = name;
    }

    /*
     * GBrirotoPrivate interface
     */

    @Override
    public GPrimitive getAccountProfile()
    {
        return _private_accountProfile;
    }

    @Override
    public GServerPost getServerPost()
    {
        return _private_postRequest;
    }

    @Override
    public GJobQueue getJobQueue()
    {
        // Returns null while stopped; stop() also clears the queue itself.
        return (_private_started ? _jobQueue : null);
    }

    @Override
    public GTicketProtocol getTicketProtocol()
    {
        // Has no start gate; it is created on demand and started at once only while started, or
        // otherwise by start().
        if(_private_ticketProtocol == null)
        {
            // create and remember the ticket protocol object
            _private_ticketProtocol = new TicketProtocolImpl();
            if(_private_started) {
                _private_ticketProtocol.start(Helpers.wrapThis(this));
            }
        }

        // return singleton instance
        return _private_ticketProtocol;
    }

    @Override
    public GContentResolver getContentResolver()
    {
        // Returns null while stopped. The resolver is created once and never started or stopped
        // here.
        if(!_private_started)
        {
            return null;
        }

        if(_private_contentResolver == null)
        {
            // create and remember the content resolver
            _private_contentResolver = new ContentResolverImpl();
        }

        // return singleton instance
        return _private_contentResolver;
    }

    @Override
    public GAvatarUploader getAvatarUploader()
    {
        // Returns null while stopped. A new uploader is started on creation, and stop() stops any
        // existing one.
        if(!_private_started)
        {
            return null;
        }

        if(_private_avatarUploader == null)
        {
            // create and remember the avatar uploader
            _private_avatarUploader = new AvatarUploaderImpl();
            _private_avatarUploader.start(Helpers.wrapThis(this));
        }

        // return singleton instance
        return _private_avatarUploader;
    }

    @Override
    public GNotificationCenter getNotificationCenter()
    {
        if(!_private_started)
        {
            return null;
        }

        // Built with the context holder and prefix, then started at once; setActiveState and
        // handleRemoteNotification reach it through this getter.
        if(_private_notificationCenter == null)
        {
            // create and remember the notification center
            _private_notificationCenter = new PushNotificationHandler(_private_contextHolder, _private_prefix);
            _private_notificationCenter.start(Helpers.wrapThis(this));
        }

        // return singleton instance
        return _private_notificationCenter;
    }

    @Override
    public GMessageCenter getMessageCenter()
    {
        // return singleton instance
        return _private_started ? _private_messageCenter : null;
    }

    @Override
    public GCorrectedTime getCorrectedTime()
    {
        // return singleton instance
        return _private_correctedTime;
    }

    @Override
    public GHandlerManager getHandlerManager()
    {
        return _private_handlerManager;
    }

    @Override
    public GConfigPrivate getConfigPrivate()
    {
        return _private_config;
    }

    /**
     * Each private getter casts the public getter's result, so it inherits that getter's null
     * cases, such as before start, after stop, or off the main thread for history.
     */
    @Override
    public GNetworkManagerPrivate getNetworkManagerPrivate()
    {
        return (GNetworkManagerPrivate)getNetworkManager();
    }

    @Override
    public GImageCachePrivate getImageCachePrivate()
    {
        return (GImageCachePrivate)getImageCache();
    }

    @Override
    public GDirectionsManagerPrivate getDirectionsManagerPrivate()
    {
        return (GDirectionsManagerPrivate)getDirectionsManager();
    }

    @Override
    public GLocationManagerPrivate getLocationManagerPrivate()
    {
        return (GLocationManagerPrivate)getLocationManager();
    }

    @Override
    public GLinkedAccountsManagerPrivate getLinkedAccountsManagerPrivate()
    {
        return (GLinkedAccountsManagerPrivate)getLinkedAccountsManager();
    }

    @Override
    public GUserManagerPrivate getUserManagerPrivate()
    {
        return (GUserManagerPrivate)getUserManager();
    }

    @Override
    public GHistoryManagerPrivate getHistoryManagerPrivate()
    {
        return (GHistoryManagerPrivate)getHistoryManager();
    }

    @Override
    public GBatteryManagerPrivate getBatteryManagerPrivate()
    {
        return (GBatteryManagerPrivate)getBatteryManager();
    }

    @Override
    public GTriggersManagerPrivate getTriggersManagerPrivate()
    {
        return (GTriggersManagerPrivate)getTriggersManager();
    }

    @Override
    public GCardManagerPrivate getCardManagerPrivate()
    {
        return (GCardManagerPrivate)getCardManager();
    }

    @Override
    public GPoiManagerPrivate getPoiManagerPrivate()
    {
        return (GPoiManagerPrivate)getPoiManager();
    }

    /**
     * Only the image cache reacts to low memory, and only while started.
     */
    @Override
    public void onLowMemory()
    {
        if(!_private_started)
        {
            return;
        }

        GImageCachePrivate imageCache = getImageCachePrivate();
        imageCache.onLowMemory();
    }

    /**
     * Timestamps use the corrected time. While inactive, the history state is updated first. In
     * background mode 1 the battery is re-read, and a bad battery drops the location before it is
     * posted or recorded as the user's own location.
     */
    @Override
    public void addLocation(GLocation location)
    {
        // grab exact current time
        long timestamp = _private_correctedTime.getTime();

        // when inactive, update history state and check the battery
        if(!_private_active)
        {
            getHistoryManagerPrivate().updateState(timestamp);
            if( 1 == Concurrent.getBackgroundMode() )
            {
                getBatteryManagerPrivate().updateStatus();
                if( !getBatteryManager().isBatteryOk() )
                {
                    return;
                }
            }
        }

        // post the location if sharing, otherwise stop location updates
        boolean sharing = isSharing();
        // A shared location is queued for posting. When not sharing, location updates are turned
        // off and any locations still queued are flushed at once.
        if(sharing)
        {
            _private_postRequest.addLocation(timestamp, location);
        }
        else
        {
            getLocationManagerPrivate().startStopLocation(false);
            if(_private_postRequest.haveLocationsToPost())
            {
                _private_postRequest.doPost();
            }
        }
        // The user's own location is recorded in every case reaching this point. The live flag is
        // true only when the instance is both active and sharing.
        getUserManagerPrivate().setSelfLocation(location, sharing, _private_active && sharing);

        // update push availability
        getNetworkManagerPrivate().updatePushAvailability();
    }

    /**
     * The location itself is ignored; the call only switches location updates off when sharing has
     * ended.
     */
    @Override
    public void declineLocation(GLocation location)
    {
        if(!isSharing())
        {
            getLocationManagerPrivate().startStopLocation(false);
        }
    }

    /*
     * GEventSink interface
     */

    @Override
    public boolean addListener(GEventListener listener)
    {
        // Listener calls are delegated to the shared CommonSink that the constructor created.
        return _private_eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _private_eventSink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _private_eventSink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object ref)
    {
        // The wrapped reference is passed as the event source, so listeners see the same object
        // that the managers hold.
        _private_eventSink.eventsOccurred((GEventSink) Helpers.wrapThis(this), briroto, type, code, ref);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _private_eventSink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object value)
    {
        _private_eventSink.associateContext(key, value);
    }

    @Override
    public Object getContext(long key)
    {
        return _private_eventSink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _private_eventSink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _private_eventSink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink child)
    {
        _private_eventSink.deriveContext(child);
    }

    /**
     * Reruns stop() from the handler, where the main-thread check passes and the real shutdown
     * happens.
     */
    private static class StopTask implements Runnable
    {
        public StopTask(GBriroto briroto)
        {
            _briroto = briroto;
        }

        @Override
        public void run()
        {
            _briroto.stop();
        }

        private GBriroto _briroto;
    }

    /**
     * Performs a deferred deactivation posted by setActive. It does nothing once stopped, and it
     * clears the pending slot before deactivating so a later setActive can schedule a new one.
     */
    private static class DeactivateTask implements Runnable
    {
        public DeactivateTask(SdkInstance instance)
        {
            _private_instance = instance;
        }

        @Override
        public void run()
        {
            if(!_private_instance._private_started)
            {
                return;
            }
            _private_instance._private_pendingDeactivation = null;
            _private_instance.setActiveState(false);
        }

        private SdkInstance _private_instance;
    }

    /**
     * Current active state, changed only by setActiveState.
     */
    private boolean _private_active;
    /**
     * Last sharing state reported to listeners; isSharing compares against it to fire events only
     * on change.
     */
    private boolean _private_sharing;
    /**
     * True only between start() and stop(); most public calls check it.
     */
    private boolean _private_started;
    /**
     * Set by the first successful start and never cleared, which both keeps start() from running
     * twice and keeps the initialized-gated getters available after stop.
     */
    private boolean _private_initialized;
    private boolean _private_restoreHistory;
    private boolean _private_smsScrapingEnabled;
    private boolean _private_siblingTicketsAllowed;
    private boolean _private_inviteViewersTracking;
    private boolean _private_pushEchoing;
    private boolean _private_applicationsManagerEnabled;
    /**
     * Number of setActive(true) calls not yet matched by a false; clamped at zero and reset by
     * start and stop.
     */
    private int _private_activeReferences;
    private int _private_smsSendMode;
    private int _private_etaMode;
    /**
     * History lookback; -1 is the default and the only negative value allowed.
     */
    private long _private_historyLookback;
    private GDiagnosticsManager _private_diagnosticsManager;
    private GHandlerManager _private_handlerManager;
    private GServiceWrapper _private_serviceWrapper;
    private GConfigPrivate _private_config;
    private GServerPost _private_postRequest;
    private GBatteryManagerPrivate _private_batteryManager;
    private GLocationManagerPrivate _private_locationManager;
    private GUserManagerPrivate _private_userManager;
    private GHistoryManagerPrivate _private_historyManager;
    private GGroupManagerPrivate _private_groupManager;
    private GNetworkManagerPrivate _private_networkManager;
    private GTriggersManagerPrivate _private_triggersManager;
    private GLinkedAccountsManagerPrivate _private_linkedAccountsManager;
    private GPairingManagerPrivate _private_pairingManager;
    private GAvatarUploader _private_avatarUploader;
    private GTicketProtocol _private_ticketProtocol;
    private GContentResolver _private_contentResolver;
    private GHandoffManagerPrivate _private_handoffManager;
    private GSmsProvider _private_smsProvider;
    private GNotificationCenter _private_notificationCenter;
    private GMessageCenter _private_messageCenter;
    private GApplicationsManagerPrivate _private_applicationsManager;
    private GCorrectedTime _private_correctedTime;
    private GDirectionsManagerPrivate _private_directionsManager;
    private GPlaceSearchEnginePrivate _private_placeSearchEngine;
    private GConsentManagerPrivate _private_consentManager;
    private GImageCachePrivate _private_imageCache;
    private GRecipientsManager _private_recipientsManager;
    private GFavoritesManagerPrivate _private_favoritesManager;
    private GCardManagerPrivate _private_cardManager;
    private GPoiManagerPrivate _private_poiManager;
    private GMessagesManager _private_messagesManager;
    private GPlacesManager _private_placesManager;
    private GWifiManager _private_wifiManager;
    private GPrimitive _private_accountProfile;
    /**
     * Handler for main-thread checks, deferred deactivation and both queues; it can be replaced
     * only before start.
     */
    private GHandler _handler;
    private GContextHolder _private_contextHolder;
    private CommonSink _private_eventSink;
    /**
     * The deactivation queued by setActive, or null; cleared on cancel, on stop, and when the task
     * runs.
     */
    private Runnable _private_pendingDeactivation;
    private String _private_prefix;
    private String _private_baseUrl;
    private String _private_apiKey;
    private String _private_brand;
    /**
     * Job queue created by start() and set to null by stop().
     */
    private GJobQueue _jobQueue;
}
