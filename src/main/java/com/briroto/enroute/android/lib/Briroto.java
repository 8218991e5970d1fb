package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocationProfileBuilder;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.GConfigPrivate;
import com.briroto.android.lib.GConsentManagerPrivate;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserMessage;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GOrganization;

import java.util.Enumeration;

/**
 * Wraps one engine instance for the enroute manager. A null _briroto means stopped, and most
 * public methods log and return in that state.
 */
class Briroto implements GEventListener {
    ////////////////////////////////////////////////////////////////////////////////
    //  Internal classes
    ////////////////////////////////////////////////////////////////////////////////

    private static class EnRouteManagerListener implements GListener {
        /**
         * Holds the owning Briroto so that enroute manager events can trigger orgConfigUpdated on
         * it.
         */
        public EnRouteManagerListener(Briroto brirotoClass) {
            _brirotoClass = brirotoClass;
        }

        @Override
        public void eventsOccurred(GSource source, int type, int code, Object extra1, Object extra2) {
            // Re-apply the org config when it changes
            if ((1 == type) && ((code & 0x80) != 0)) {
                // Only type 1 events with bit 0x80 set re-apply the config. Codes can carry
                // several bits, so the bit is tested rather than compared for equality.
                _brirotoClass.orgConfigUpdated();
            }
        }

        private Briroto _brirotoClass;
    }

    /**
     * Posted by refreshDelayed. run goes through refresh(), which checks the started state again,
     * so a task that fires after stop only logs.
     */
    private static class RefreshTask implements Runnable {
        public RefreshTask(Briroto briroto) {
            _briroto = briroto;
        }

        @Override
        public void run() {
            _briroto.refresh();
        }

        private Briroto _briroto;
    }

    /**
     * Token storage exists from construction, so tokens registered before start are kept and
     * replayed by registerAllDeviceTokens. Diagnostics default to on until
     * setDiagnosticDataEnabled changes them.
     */
    public Briroto(GContextHolder contextHolder) {
        _deviceTokens = CoreFactory.createStorage(contextHolder.getContext(), H.str("device_tokens"));
        _diagnosticDataEnabled = true;
    }

    /**
     * Does nothing if already started, even for a different organization. Call stop first to
     * switch.
     */
    public void start(GEnRouteManagerPrivate erm, GContextHolder contextHolder, GOrganization org, String name, String accountId, String serverId) {
        // Break if we're already started
        if (null != _briroto) {
            return;
        }

        // Save the enroute manager
        _enRouteManager = erm;

        // Grab configuration info from the organization
        String baseUrl = org.getBrirotoApiServer();
        String apiKey = org.getBrirotoApiKey();

        // Don't override existing signal handlers
        CoreFactory.enableSignalHandlers(false);

        // Get backend server config from storage without starting up Briroto
        GConfigPrivate cfgSilent = LibFactory.createConfig();
        // This config is loaded only to read the stored current account, without creating an
        // engine instance.
        cfgSilent.load(contextHolder, null, baseUrl, apiKey);
        GPrimitive current = cfgSilent.getCurrentAccount();

        // Check if account has changed
        if ((null != current) && !Helpers.safeEquals(current.getString(Helpers.staticString("un")), name)) {
            // Account has changed, need to logout previous user first
            _briroto = (GBrirotoPrivate) LibFactory.createBriroto(contextHolder, baseUrl, apiKey, null);
            // A temporary instance on the stored account logs the previous user out before the new
            // account is written below. When no account is stored, no logout happens.
            _briroto.logout();

            // Destroy temp object
            _briroto = null;
        }

        // Save the current account and device id to storage
        GConfigPrivate cfg = LibFactory.createConfig();
        cfg.load(contextHolder, null, baseUrl, apiKey);
        // The account and device id are saved before the engine instance below is created.
        cfg.saveCurrentAccount(name, accountId);
        cfg.saveCurrentDeviceId(serverId);
        cfg.save();

        // Grab the org config
        GOrgConfig config = org.getConfig();

        // Initialize Briroto itself with the new operating organization
        _briroto = (GBrirotoPrivate) LibFactory.createBriroto(contextHolder, baseUrl, apiKey, null);
        GConfigPrivate orgCfg = _briroto.getConfigPrivate();
        _briroto.allowSiblingTickets(true);
        orgCfg.setAccountsLinked(false);
        orgCfg.setDiagnosticDataEnabled(_diagnosticDataEnabled);
        orgCfg.setCardsEnabled(config.areCardsEnabled());
        orgCfg.setCardCreated(config.areCardsEnabled());
        // 604800000 ms is 7 days of history.
        _briroto.setHistoryLookback(604800000L);
        ((GConsentManagerPrivate) _briroto.getConsentManager()).exemptFromConsent(true);

        // Start Briroto
        _briroto.start();

        // Set the default destination type and settings
        orgCfg.setExpireOnArrival(1);
        orgCfg.allowSpeedSharing(config.shouldShareSpeed());
        orgCfg.setForceRefresh(true);

        // The overrides are put into the primitive returned by getContents after start().
        GPrimitive configOverrides = orgCfg.getContents();
        configOverrides.put(H.str("g.expOnArRdFlt"), 50000.0);
        configOverrides.put(Helpers.staticString("g.initProf"), false);

        // Apply the current org config
        orgConfigUpdated();

        // Listen for enroute manager events
        _enRouteManagerListener = new EnRouteManagerListener(Helpers.wrapThis(this));
        // The listener is kept in a field because stop must remove this same object.
        _enRouteManager.addListener(_enRouteManagerListener);

        // Listen to all Briroto events
        _briroto.addListener(Helpers.wrapThis(this));

        // Listen to all Briroto notifications
        _briroto.getNotificationCenter().addListener(Helpers.wrapThis(this));

        // Start all plugins
        startPlugins();
    }

    /**
     * Undoes start in reverse order and does nothing if already stopped. With reset, logout runs
     * after stop on the same instance, before it is released.
     */
    public void stop(boolean reset) {
        // Break if we're already stopped
        if (null == _briroto) {
            return;
        }

        // Stop all plugins
        stopPlugins();

        // Stop listening to all Briroto notifications
        _briroto.getNotificationCenter().removeListener(Helpers.wrapThis(this));

        // Stop listening to all Briroto events
        _briroto.removeListener(Helpers.wrapThis(this));

        // Stop listening to enroute manager events
        if (null != _enRouteManagerListener) {
            _enRouteManager.removeListener(_enRouteManagerListener);
            _enRouteManagerListener = null;
        }

        // Stop Briroto
        _briroto.stop();

        // Logout if reset
        if (reset) {
            _briroto.logout();
        }

        // Free Briroto and enroute manager
        _briroto = null;
        _enRouteManager = null;
    }

    /**
     * Called from start and on config change events. It requires a started enroute manager.
     */
    public void orgConfigUpdated() {
        // Break if there is no enroute manager
        if ((null == _enRouteManager) || !_enRouteManager.isStarted()) {
            Helpers.log(3, Helpers.staticString("Briroto orgConfigUpdated() failed: EnRouteManager not started"));
            return;
        }

        // If we've got a config available, set the ETA mode
        GOrgConfig config = _enRouteManager.getOrganization().getConfig();

        // Set ETA mode
        if (config.isRoutingEnabled() && !config.isSessionModeEnabled()) {
            // Mode 2 only when routing is on and session mode is off. Every other combination uses
            // mode 1.
            _briroto.setEtaMode(2);
        } else {
            _briroto.setEtaMode(1);
        }

        // Determine if we have custom ETA profile and apply directly to enroute, disabling internal ETA
        GPrimitive etaProfile = config.getRoutingProfile();

        // A null profile leaves any previously applied directions provider in place.
        if (null != etaProfile) {
            // Apply ETA profile
            _briroto.getConfig().setDirectionsProvider(etaProfile);
        }

        // Determine if we have custom XOA profile
        GPrimitive xoaProfile = config.getAdvancedXoaProfile();
        GConfigPrivate cfg = _briroto.getConfigPrivate();

        // As above, a null XOA profile keeps the earlier one.
        if (null != xoaProfile) {
            // Apply XOA profile
            cfg.setXoaProfile(config.getAdvancedXoaProfile());
        }

        // Determine if we should keep location alive and add custom profile or remove it
        if (Platform.getOsName().equals("ios") && config.shouldKeepLocationAlive()) {
            // Custom profiles only on iOS with keep-alive. Every other case, Android included,
            // disables profiles and stops location.
            enableCustomLocationProfiles();
        } else {
            disableCustomLocationProfiles();
        }
    }

    /**
     * The token is saved even when not started. The token is the key, so registering it again
     * overwrites its type.
     */
    public void registerDeviceToken(String token, String type) {
        // Save the value to persistent storage
        GPrimitive tokens = _deviceTokens.load();
        if (null == tokens) {
            tokens = CoreFactory.createPrimitive(2);
        }
        tokens.put(token, type);
        _deviceTokens.save(tokens);

        // If Briroto is started, register the token
        if ((null != _briroto) && _briroto.isStarted()) {
            registerDeviceTokenCore(token, type);
        }
    }

    /**
     * Payloads that arrive while not started are dropped and only logged.
     */
    public void handleRemoteNotification(String payload) {
        // If Briroto is started, pass the payload
        if ((null != _briroto) && _briroto.isStarted()) {
            _briroto.handleRemoteNotification(payload);
            return;
        }

        // Log the error
        Helpers.log(3, Helpers.staticString("Briroto handleRemoteNotification(): Briroto not started"));
    }

    /**
     * Replays every persisted token. Run this after start, because tokens registered earlier were
     * only stored.
     */
    public void registerAllDeviceTokens() {
        // Break if Briroto is not yet started
        if ((null == _briroto) || !_briroto.isStarted()) {
            Helpers.log(3, Helpers.staticString("Briroto registerAllDeviceTokens() failed: Briroto not started"));
            return;
        }

        // Register all tokens
        GPrimitive tokens = _deviceTokens.load();
        if (null != tokens) {
            Enumeration<String> keys = tokens.getKeys();
            while (keys.hasMoreElements()) {
                String token = keys.nextElement();
                String type = tokens.getString(token);
                registerDeviceTokenCore(token, type);
            }
        }
    }

    /**
     * Tokens stay in storage, so a later registerAllDeviceTokens registers them again.
     */
    public void unregisterAllDeviceTokens() {
        // Break if Briroto is not yet started
        if ((null == _briroto) || !_briroto.isStarted()) {
            Helpers.log(3, Helpers.staticString("Briroto unregisterAllDeviceTokens() failed: Briroto not started"));
            return;
        }

        // Unregister all tokens
        GPrimitive tokens = _deviceTokens.load();
        if (null != tokens) {
            Enumeration<String> keys = tokens.getKeys();
            while (keys.hasMoreElements()) {
                String token = keys.nextElement();
                unregisterDeviceTokenCore(tokens.getString(token));
            }
        }
    }

    /**
     * The value survives stop and is applied at the next start.
     */
    public void setDiagnosticDataEnabled(boolean diagnosticDataEnabled) {
        // Update the value locally and if started, send to the engine
        _diagnosticDataEnabled = diagnosticDataEnabled;
        if (null != _briroto) {
            _briroto.getConfig().setDiagnosticDataEnabled(_diagnosticDataEnabled);
        }
    }

    // Hooks run when Briroto starts and stops
    private void startPlugins() {
    }

    private void stopPlugins() {
    }

    // Device token register helper
    private void registerDeviceTokenCore(String token, String type) {
        _briroto.registerDeviceToken(type, token);
    }

    private void unregisterDeviceTokenCore(String type) {
        _briroto.unregisterDeviceToken(type);
    }

    private void enableCustomLocationProfiles() {
        // Create location profiles
        GLocationManager locMgr = _briroto.getLocationManager();
        GLocationProfileBuilder moving = CoreFactory.createLocationProfileBuilder(0);
        moving.setDistance(3000);
        moving.setAccuracy(3000);
        moving.setActivity(1);
        moving.setAutoPauseEnabled(false);
        moving.setMode(0);
        moving.setSignificantLocationChangeMonitoringEnabled(true);
        GLocationProfileBuilder stationary = CoreFactory.createLocationProfileBuilder(1);
        stationary.setSignificantLocationChangeMonitoringEnabled(true);
        GLocationProfileBuilder stopped = CoreFactory.createLocationProfileBuilder(2);
        stopped.setSignificantLocationChangeMonitoringEnabled(true);
        GLocationProfileBuilder wait = CoreFactory.createLocationProfileBuilder(3);
        wait.setSignificantLocationChangeMonitoringEnabled(true);

        // Apply them
        locMgr.enableProfiles(true);
        locMgr.updateProfile(moving.getLocationProfile());
        locMgr.updateProfile(stationary.getLocationProfile());
        locMgr.updateProfile(stopped.getLocationProfile());
        locMgr.updateProfile(wait.getLocationProfile());
        // Location starts only after all four profiles are updated.
        locMgr.startLocation();
    }

    private void disableCustomLocationProfiles() {
        // Disable location profiles and stop location
        GLocationManager locMgr = _briroto.getLocationManager();
        locMgr.enableProfiles(false);
        locMgr.stopLocation(false);
    }

    /**
     * Sets the Briroto state to active (true) or paused (false).
     *
     * @param active Active state Briroto should be switched to.
     */
    public void setBrirotoActive(boolean active) {
        if (null != _briroto) {
            _briroto.setActive(active);
        }
    }

    public GBriroto getBriroto() {
        return _briroto;
    }

    public void refresh() {
        if ((null == _briroto) || !_briroto.isStarted()) {
            Helpers.log(3, Helpers.staticString("Briroto refresh() failed: Briroto not started"));
            return;
        }

        _briroto.getHistoryManager().refresh();
    }

    public void refreshDelayed(long delay) {
        if ((null == _briroto) || !_briroto.isStarted()) {
            Helpers.log(3, Helpers.staticString("Briroto refreshDelayed() failed: Briroto not started"));
            return;
        }

        // The delay is passed through unchanged.
        _briroto.getHandler().postDelayed(new RefreshTask(Helpers.wrapThis(this)), delay);
    }

    ////////////////////////////////////////////////////////////////////////////////
    //  GEventListener Implementation
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void eventsOccurred(GBriroto service, int type, int code, Object source) {
        // Check flags
        if (65542 == type) {
            // 0x10 is tested first. If both bits are set, only refresh runs.
            if ((code & 0x10) != 0) {
                _enRouteManager.refresh();
            } else if ((code & 8) != 0) {
                // source is cast to GUserMessage only in this branch.
                _enRouteManager.handleUserMessage((GUserMessage) source);
            }
        }
    }

    private GEnRouteManagerPrivate _enRouteManager;
    private GListener _enRouteManagerListener;
    private GBrirotoPrivate _briroto;
    private GStorageUnit _deviceTokens;
    private boolean _diagnosticDataEnabled;
}
