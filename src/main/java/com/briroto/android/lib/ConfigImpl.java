/*
 * Keeps the library's configuration in one settings map, which a file store persists. It also
 * keeps device data, per-server accounts and per-server access tokens in a keychain. The calls run
 * in order: load opens both stores, reads earlier values unless this is a first launch, and fills
 * in defaults. Then start records the owning instance, so setters can fire change events and some
 * getters can read time and versions. Finally stop saves everything and clears that instance.
 * Accounts, tokens, server lists and push registrations are all keyed by the normalized base URL
 * given to load.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GKeychain;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Delegates listener and context handling to a CommonSink. Every other value lives either in the
 * settings map or in one of three keychain-backed maps.
 */
class ConfigImpl implements GConfigPrivate
{
    /**
     * File-backed store for the settings map. load starts it under the name "config_v2" and stop
     * stops it, so nothing may save settings before load.
     */
    private FileStorageUnit configStore = new FileStorageUnit();
    
    private GContextHolder contextHolder;
    private String appNamespace;
    /**
     * Normalized in load. It is the key under which accounts, tokens, supported-server lists and
     * push registrations for the current server are stored and looked up.
     */
    private String baseUrl;
    private String accountKey;
    /**
     * Hash of the platform app id. It is part of the device and token keychain keys, so those
     * entries are tied to this app id; the accounts key is built without it.
     */
    private String appIdHash;

    //! persisted items
    private GPrimitive settings;
    /**
     * Opened in load; wipeAccounts and every save helper except saveSettings use it, so they need
     * load to have run.
     */
    private GKeychain keychain;
    private String deviceKey;
    /**
     * Built without appIdHash, unlike deviceKey and tokensKey.
     */
    private String accountsKey;
    private String tokensKey;
    /**
     * These three maps can be null right after load reads an empty keychain entry. initDefaults
     * and initDeviceData then replace null with empty maps, so they are non-null once load
     * returns.
     */
    private GPrimitive deviceData;
    private GPrimitive accounts;
    private GPrimitive tokens;
    /**
     * Set in load when no config file exists yet. start then saves everything at once.
     */
    private boolean firstLaunch = false;
    /**
     * The flag fields mirror entries in settings. initDefaults reloads them from the stored map,
     * so the values set here only hold until load.
     */
    private boolean ticketSent = true;
    private boolean accountsLinked = true;
    private boolean cardCreated = true;
    private boolean cardPollingEnabled = false;
    private boolean cardRefreshEnabled = false;
    private boolean poiCreated = false;

    //! members
    private CommonSink listeners;
    /**
     * Set by start and cleared by stop. Setters fire events only while it is non-null.
     * disableInstance, isInstanceDisabled, getAccessToken and the config-version methods call
     * through it directly, so they need start.
     */
    private GBrirotoPrivate _briroto;
    /**
     * Cache built by getSupportedServersAndSchemes. It is set to null whenever the stored or
     * custom server list changes, so the next call rebuilds it.
     */
    private GVector<String> supportedServers;
    /**
     * Extra URLs added at run time. They are kept only in memory and never written to settings.
     */
    private GVector<String> customServers;

    //! derived items
    private String deviceStoreName;
    private String KEY_ACCOUNTS;
    private String tokensStoreName;
    private String shareLocationKey;
    private String shareSpeedKey;

    //! methods

    private void initDefaults()
    {
        // Fills every missing setting with its default and keeps stored values. On a first launch
        // the loaded map has no entries yet, so every default is written here. A null map is
        // replaced first so the hasKey calls below are valid.
        if (null == settings) {
            settings = new Primitive(2);
        }

        if (!settings.hasKey(Helpers.staticString("g.cfgLabel"))) {
            settings.put(Helpers.staticString("g.cfgLabel"), Helpers.staticString(""));
        }
        
        // Initial flags
        ticketSent = getOrPutBoolean(Helpers.staticString("g.tkSt"), true);
        // Each getOrPutBoolean call copies a stored flag into its field or, when the key is
        // absent, writes the default. Field and map therefore agree after load. Example: with no
        // "g.crdPoll" entry, cardPollingEnabled becomes false and false is stored.
        accountsLinked = getOrPutBoolean(Helpers.staticString("g.accLnkd"), true);
        cardCreated = getOrPutBoolean(Helpers.staticString("g.crdCrtd"), true);
        cardPollingEnabled = getOrPutBoolean(Helpers.staticString("g.crdPoll"), false);
        cardRefreshEnabled = getOrPutBoolean(Helpers.staticString("g.crdRfr"), false);
        // A stored "g.poiCrtd" wins. Otherwise the field becomes true here, replacing the false
        // set by the constructor.
        poiCreated = getOrPutBoolean(Helpers.staticString("g.poiCrtd"), true);

        // Initial privacy settings
        if (!settings.hasKey(shareLocationKey)) {
            // The privacy keys come from fields set in the constructor, so load must not run on an
            // instance built any other way.
            settings.put(shareLocationKey, true);
        }

        if (!settings.hasKey(shareSpeedKey)) {
            settings.put(shareSpeedKey, true);
        }

        if (!settings.hasKey(Helpers.staticString("g.pGrAWa"))) {
            settings.put(Helpers.staticString("g.pGrAWa"), false);
        }

        // Initial profile options
        if (!settings.hasKey(Helpers.staticString("g.tkTrmEn"))) {
            settings.put(Helpers.staticString("g.tkTrmEn"), true);
        }

        if (!settings.hasKey(Helpers.staticString("g.expOnAr"))) {
            // Stored as a long; getExpireOnArrival and getDeleteAfterComplete cast these values to
            // int.
            settings.put(Helpers.staticString("g.expOnAr"), 1L);
        }

        if (!settings.hasKey(Helpers.staticString("g.delAfCom"))) {
            settings.put(Helpers.staticString("g.delAfCom"), 0L);
        }

        if (!settings.hasKey(Helpers.staticString("g.frcGlyProx"))) {
            settings.put(Helpers.staticString("g.frcGlyProx"), false);
        }

        // Initial debug settings
        if (!settings.hasKey(Helpers.staticString("g.debug"))) {
            settings.put(Helpers.staticString("g.debug"), false);
        }
        if (!settings.hasKey(Helpers.staticString("g.initProf"))) {
            settings.put(Helpers.staticString("g.initProf"), true);
        }
        if (!settings.hasKey(Helpers.staticString("g.frcRfr"))) {
            settings.put(Helpers.staticString("g.frcRfr"), false);
        }

        // Initial beta settings
        if (!settings.hasKey(Helpers.staticString("g.cards"))) {
            settings.put(Helpers.staticString("g.cards"), false); // Default to OFF
        }
        if (!settings.hasKey(Helpers.staticString("g.pois"))) {
            settings.put(Helpers.staticString("g.pois"), false);  // Default to OFF
        }
        
        // Initial logging settings
        if (!settings.hasKey(Helpers.staticString("g.dbgLog"))) {
            // Both log defaults are 7, the same value parseLogLevel returns for an empty or
            // unknown level name.
            settings.put(Helpers.staticString("g.dbgLog"), 7L);
        }
        if (!settings.hasKey(Helpers.staticString("g.fileLog"))) {
            settings.put(Helpers.staticString("g.fileLog"), 7L);
        }
        if (!settings.hasKey(Helpers.staticString("g.logUrl"))) {
            settings.put(Helpers.staticString("g.logUrl"), StaticConfig.LOG_URL());
        }
        if (!settings.hasKey(Helpers.staticString("g.logUpFrq"))) {
            settings.put(Helpers.staticString("g.logUpFrq"), 0L);
        }

        // Initial diagnostic settings
        if (!settings.hasKey(Helpers.staticString("g.diagDat"))) {
            settings.put(Helpers.staticString("g.diagDat"), true);
        }
        
        // Initial tracker rates
        if (!settings.hasKey(Helpers.staticString("g.getRt"))) {
            settings.put(Helpers.staticString("g.getRt"), 5000L);
        }

        if (!settings.hasKey(Helpers.staticString("g.mxTktLen"))) {
            // Read back as a long by getMaximumTicketDuration, while the post-rate period and
            // nickname-length entries below are cast to int by their getters.
            settings.put(Helpers.staticString("g.mxTktLen"), 14400000L);
        }

        if (!settings.hasKey(Helpers.staticString("g.ptRtPrd"))) {
            settings.put(Helpers.staticString("g.ptRtPrd"), 120000L);
        }

        if (!settings.hasKey(Helpers.staticString("g.mxNmLen"))) {
            settings.put(Helpers.staticString("g.mxNmLen"), 64L);
        }

        // Initial Plugged in settings.
        if (!settings.hasKey(Helpers.staticString("g.ptRtPlgHg"))) {
            settings.put(Helpers.staticString("g.ptRtPlgHg"), true);
        }
        if (!settings.hasKey(Helpers.staticString("g.accPlgHg"))) {
            settings.put(Helpers.staticString("g.accPlgHg"), true);
        }

        // Initial Stationary settings.
        if (!settings.hasKey(Helpers.staticString("g.ptRtStLw"))) {
            settings.put(Helpers.staticString("g.ptRtStLw"), false);
        }
        if (!settings.hasKey(Helpers.staticString("g.accStLw"))) {
            settings.put(Helpers.staticString("g.accStLw"), false);
        }

        // Initial invite poll push setting.
        if (!settings.hasKey(Helpers.staticString("g.invPolPsh"))) {
            settings.put(Helpers.staticString("g.invPolPsh"), true);
        }

        // Initial feature options
        if (!settings.hasKey(Helpers.staticString("g.dirProv"))) {
            // A missing "g.dirProv" gets a descriptor whose only field is src 4.
            GPrimitive desc = new Primitive(2);
            desc.put(Helpers.staticString("src"), 4L);
            settings.put(Helpers.staticString("g.dirProv"), desc);
        }
        else {
            GPrimitive desc = settings.get(Helpers.staticString("g.dirProv"));
            long src = desc.getLong(Helpers.staticString("src"));
            // An existing descriptor is kept unless its src is 1. That case is rewritten to a
            // fresh src 4 descriptor, which drops any other fields it had. So a src 1 accepted by
            // setDirectionsProvider lasts only until the next load.
            if (src == 1L) {
                // Replace a stored source 1 with source 4
                desc = new Primitive(2);
                desc.put(Helpers.staticString("src"), 4L);
                settings.put(Helpers.staticString("g.dirProv"), desc);
            }
        }

        if (!settings.hasKey(Helpers.staticString("g.advXoaPrf"))) {
            // The default profile list holds one profile with id "platform_prox" and two radii
            // stored as doubles, added with a keyless put.
            GPrimitive profiles = CoreFactory.createPrimitive(1);
            GPrimitive xoaProfile = CoreFactory.createPrimitive(2);
            xoaProfile.put(Helpers.staticString("id"), Helpers.staticString("platform_prox"));
            xoaProfile.put(Helpers.staticString("filter_radius"), 1000.0);
            xoaProfile.put(Helpers.staticString("arrival_radius"), 60.0);
            profiles.put(xoaProfile);
            settings.put(Helpers.staticString("g.advXoaPrf"), profiles);
        }

        // load leaves accounts and tokens null when their keychain entries are empty. Empty maps
        // here let storeAccount, saveAccessToken and the save helpers work without null checks.
        if (null == accounts) {
            accounts = new Primitive(2);
        }

        if (null == tokens) {
            tokens = new Primitive(2);
        }
    }

    private void initDeviceData()
    {
        // deviceData is still null here only when the entry under deviceKey was empty. In that
        // case the older entry name is tried.
        if (null == deviceData) {
            // The older name is built without the app id hash. If content is found there, it is
            // parsed, the old entry is removed, and the data is re-saved under deviceKey, moving
            // it to the new name.
            final String deviceId = FileStorageUnit.buildStorageKey(appNamespace, null, deviceStoreName);
            final String deviceContent = keychain.load(deviceId, true);
            if (Helpers.isEmpty(deviceContent)) {
                deviceData = new Primitive(2);
            }
            else {
                deviceData = JsonSerializer.toPrimitive(deviceContent);
                // Remove old device data from storage
                keychain.remove(deviceId, true);
                saveDeviceData();
            }
        }

        // A device id is generated only when none is stored, so it stays the same across launches
        // for as long as the keychain entry lives.
        if (!deviceData.hasKey(Helpers.staticString("id"))) {
            String did = Platform.generateDeviceId();
            deviceData.put(Helpers.staticString("id"), did);
        }
        // pushV2 holds one map of registration tokens per base URL. getRegistrationToken and
        // getAllRegistrationTokens read it without a null check, so it must exist.
        if (!deviceData.hasKey(Helpers.staticString("pushV2"))) {
            GPrimitive pushV2 = new Primitive(2);
            // pushV2 will be in the deviceData, and not within the accounts
            deviceData.put(Helpers.staticString("pushV2"), pushV2);
        }
    }

    /**
     * Returns the stored flag for key, or stores value and returns it when the key is absent.
     * Needs settings to be non-null, which initDefaults ensures before its first call.
     */
    private boolean getOrPutBoolean(String key, boolean value)
    {
        if (settings.hasKey(key)) {
            return settings.getBool(key);
        }
        settings.put(key, value);
        return value;
    }

    //! construction
    public ConfigImpl()
    {
        // Repeats the field initializer values. The flags are overwritten from settings when load
        // runs initDefaults.
        firstLaunch = false;
        ticketSent = true;
        accountsLinked = true;
        cardCreated = true;
        cardPollingEnabled = false;
        cardRefreshEnabled = false;
        poiCreated = false;
        // Listener storage and context storage both live in this sink, named "Config".
        listeners = new CommonSink(Helpers.staticString("Config"));

        // The server list is built lazily on first request rather than here.
        supportedServers = null;
        customServers = null;
        
        // These names feed FileStorageUnit.buildStorageKey in load and initDeviceData.
        deviceStoreName = Helpers.staticString("briroto_device_v2");
        KEY_ACCOUNTS = Helpers.staticString("briroto_accounts_v2");
        tokensStoreName = Helpers.staticString("briroto_tokens_v2");

        shareLocationKey = Helpers.staticString("g.shareLoc");
        shareSpeedKey = Helpers.staticString("g.shareSp");
    }

    
    //! GConfig
    public boolean addListener(/*$ final $*/ GEventListener listener)
    {
        return listeners.addListener(listener);
    }

    public boolean removeListener(/*$ final $*/ GEventListener listener)
    {
        return listeners.removeListener(listener);
    }

    public GArray<GEventListener> getListeners()
    {
        return listeners.getListeners();
    }

    public void eventsOccurred(/*$ final $*/ GBriroto briroto,/*$ final $*/ int events,/*$ final $*/ int type,
        /*$ final $*/ Object object)
    {
        // Events go out with this config, passed through Helpers.wrapThis, as the source,
        // alongside the given instance.
        listeners.eventsOccurred(Helpers.wrapThis(this), briroto,events,type,object);
    }

    public boolean hasContext(long key)
    {
        return listeners.hasContext(key);
    }

    public void associateContext(long key, Object ctx)
    {
        listeners.associateContext(key, ctx);
    }

    public Object getContext(long key)
    {
        return listeners.getContext(key);
    }

    public void clearContext(long key)
    {
        listeners.clearContext(key);
    }

    public Enumeration<Long> getContextKeys()
    {
        return listeners.getContextKeys();
    }

    public void deriveContext(final GEventSink source)
    {
        listeners.deriveContext(source);
    }

    public void setExpireOnArrival(int value)
    {
        // Only a changed value is stored, and only then is event 11 with type 1 sent, if start has
        // run. The settings file is not saved here.
        if ((int)settings.getLong(Helpers.staticString("g.expOnAr")) != value) {
            settings.put(Helpers.staticString("g.expOnAr"), value);
            GBrirotoPrivate briroto = _briroto;
            if (null != briroto) {
                eventsOccurred(briroto, 11, 1, null);
            }
        }
    }

    public int getExpireOnArrival()
    {
        return (int)settings.getLong(Helpers.staticString("g.expOnAr"));
    }

    public void setDeleteAfterComplete(int value)
    {
        // Stores only a changed value, sends no event and does not save.
        if ((int)settings.getLong(Helpers.staticString("g.delAfCom")) != value) {
            settings.put(Helpers.staticString("g.delAfCom"), value);
        }
    }

    public int getDeleteAfterComplete()
    {
        return (int)settings.getLong(Helpers.staticString("g.delAfCom"));
    }

    public void allowLocationSharing(boolean allow)
    {
        // Stores and fires event 11 with type 2 on every call, even when the value is unchanged.
        // Nothing is saved here.
        settings.put(shareLocationKey, allow);
        GBrirotoPrivate briroto = _briroto;
        if (null != briroto) {
            eventsOccurred(briroto, 11, 2, null);
        }
    }

    public boolean isSharingLocation()
    {
        return settings.getBool(shareLocationKey);
    }

    public void allowSpeedSharing(boolean allow)
    {
        // Unlike location sharing, this setter fires no event.
        settings.put(shareSpeedKey, allow);
    }

    public boolean isSharingSpeed()
    {
        return settings.getBool(shareSpeedKey);
    }
    
    public void setAutoWatchPublicGroup(boolean autoWatch)
    {
        settings.put(Helpers.staticString("g.pGrAWa"), autoWatch);
    }

    public boolean isPublicGroupAutoWatched()
    {
        return settings.getBool(Helpers.staticString("g.pGrAWa"));
    }

    public void setTrackTrimmingEnabled(boolean enable)
    {
        settings.put(Helpers.staticString("g.tkTrmEn"), enable);
    }

    public boolean isTrackTrimmingEnabled()
    {
        return settings.getBool(Helpers.staticString("g.tkTrmEn"));
    }

    public long getTrackTrimLength()
    {
        // Returns one of two fixed lengths, 600000 when trimming is enabled and 604800000
        // otherwise; neither length is stored in settings.
        return isTrackTrimmingEnabled() ? 600000L : 604800000L;
    }

    public long getMaximumTicketDuration()
    {
        return settings.getLong(Helpers.staticString("g.mxTktLen"));
    }
    
    public int getPostRatePeriod()
    {
        return (int)settings.getLong(Helpers.staticString("g.ptRtPrd"));
    }

    public int getMaximumNicknameLength()
    {
        return (int)settings.getLong(Helpers.staticString("g.mxNmLen"));
    }

    /**
     * "g.accCrtd" has no default in initDefaults. Only setAccountCreationTime writes it.
     */
    public long getAccountCreationTime()
    {
        return settings.getLong(Helpers.staticString("g.accCrtd"));
    }

    public void setDebug(boolean debug)
    {
        settings.put(Helpers.staticString("g.debug"), debug);
    }

    public GPrimitive getContents()
    {
        // Returns the live settings map rather than a new one, so callers' changes land in what
        // saveSettings writes.
        return settings;
    }

    public boolean isDebug()
    {
        return settings.getBool(Helpers.staticString("g.debug"));
    }

    public String getDeviceId()
    {
        // Needs load, which makes sure device data holds an "id".
        return deviceData.getString(Helpers.staticString("id"));
    }

    public void setCardsEnabled(boolean enabled)
    {
        settings.put(Helpers.staticString("g.cards"), enabled);
    }

    public boolean areCardsEnabled()
    {
        return settings.getBool(Helpers.staticString("g.cards"));
    }

    public void setPoisEnabled(boolean enabled)
    {
        settings.put(Helpers.staticString("g.pois"), enabled);
    }

    public boolean arePoisEnabled()
    {
        return settings.getBool(Helpers.staticString("g.pois"));
    }

    public boolean setDirectionsProvider(GPrimitive desc)
    {
        // A null descriptor is refused before anything is read.
        if (null == desc) {
            return false;
        }
        // Verify the provider is valid
        int src = (int)desc.getLong(Helpers.staticString("src"));
        // src 3 is accepted only with a data map holding both "app_id" and "app_code". src 1 and 4
        // need nothing more. Any other src is refused and nothing is stored. Example: src 3 with
        // data holding only "app_id" returns false.
        switch (src) {
            case 3: {
                // Check data
                GPrimitive data = desc.get(Helpers.staticString("data"));
                if (null == data) {
                    return false;
                }
                if (!data.hasKey(Helpers.staticString("app_id")) || !data.hasKey(Helpers.staticString("app_code"))) {
                    return false;
                }
                
                break;
            }
            case 1:
            case 4: {
                // Supported, nothing else to do
                break;
            }
            default: {
                // Not supported, fail
                return false;
            }
        }
        // Store the desc to config
        settings.put(Helpers.staticString("g.dirProv"), desc);
        // Persist settings
        saveSettings();
        
        return true;
    }

    public GPrimitive getDirectionsProvider()
    {
        return settings.get(Helpers.staticString("g.dirProv"));
    }

    public void setDiagnosticDataEnabled(boolean enabled)
    {
        settings.put(Helpers.staticString("g.diagDat"), enabled);
    }

    public boolean isDiagnosticDataEnabled()
    {
        return settings.getBool(Helpers.staticString("g.diagDat"));
    }

    //! GConfigPrivate
    public void start(final GBrirotoPrivate briroto)
    {
        // The instance is stored first. On a first launch, save then runs at once and writes the
        // defaults, device id and empty maps that load created.
        _briroto = briroto;
        if (firstLaunch) {
            save();
        }
    }

    /**
     * Settings are saved only when start has run. Clearing _briroto makes a second call return
     * early and stops event delivery from the setters.
     */
    public void stop()
    {
        GBrirotoPrivate briroto = _briroto;
        if (null == briroto) {
            return;
        }
        
        // Writes settings, device data, accounts and tokens, in that order, before the file store
        // is stopped.
        save();
        configStore.stop();
        _briroto = null;
    }

    /**
     * Must run before any method that touches settings or the keychain. It sets the fields, then
     * starts the file store and uses the existence of the config file to decide whether this is a
     * first launch. It then reads or wipes the keychain maps and finally fills in defaults and
     * device data.
     */
    public void load(final GContextHolder holder, final String namespace, final String baseUrl,
        final String accountKey)
    {
        this.contextHolder = holder;
        this.appNamespace = namespace;
        this.baseUrl = UrlParser.prepareBaseUrlConfig(baseUrl);
        this.accountKey = accountKey;
        // Uses the holder just stored.
        this.appIdHash = ConfigImpl.appIdHash(contextHolder);

        configStore.start(contextHolder, appNamespace, null, Helpers.staticString("config_v2"));
        // Checked before the store's load, because it records whether a config file already
        // existed.
        firstLaunch = !configStore.exists();
        settings = configStore.load();

        deviceKey = FileStorageUnit.buildStorageKey(appNamespace, appIdHash, deviceStoreName);
        accountsKey = FileStorageUnit.buildStorageKey(appNamespace, null, KEY_ACCOUNTS);
        tokensKey = FileStorageUnit.buildStorageKey(appNamespace, appIdHash, tokensStoreName);

        keychain = HalFactory.openKeychain(contextHolder.getContext(), appNamespace);

        // Each empty keychain entry yields a null map, which the init methods replace.
        if (!firstLaunch) {
            final String deviceContent = keychain.load(deviceKey, true);
            deviceData = Helpers.isEmpty(deviceContent) ? null : JsonSerializer.toPrimitive(deviceContent);

            //! ATTN: dont use encryption here
            final String accountsContent = keychain.load(accountsKey, false);
            accounts = Helpers.isEmpty(accountsContent) ? null : JsonSerializer.toPrimitive(accountsContent);

            //! ATTN: use encryption here for the access token
            final String tokensContent = keychain.load(tokensKey, true);
            tokens = Helpers.isEmpty(tokensContent) ? null : JsonSerializer.toPrimitive(tokensContent);
        }
        else {
            // On a first launch the keychain entries are removed, so values found there without a
            // config file are not reused. The keychain must be opened above before this call.
            wipeAccounts();
        }

        initDefaults();
        initDeviceData();
    }

    /**
     * Each helper serializes the current in-memory map. Settings changed by the plain setters
     * persist only through this method or another saveSettings call.
     */
    public void save()
    {
        saveSettings();
        saveDeviceData();
        saveAccounts();
        saveTokens();
    }

    private void saveSettings()
    {
        configStore.save(settings);
    }

    private void saveDeviceData()
    {
        keychain.save(deviceKey, JsonSerializer.toString(deviceData), true);
    }

    private void saveAccounts()
    {
        //! ATTN: dont use encryption here
        keychain.save(accountsKey, JsonSerializer.toString(accounts), false);
    }

    private void saveTokens()
    {
        //! ATTN: use encryption here for the access token
        keychain.save(tokensKey, JsonSerializer.toString(tokens), true);
    }

    /**
     * Static so it can be computed from a context holder alone; load passes its result into the
     * device and token keys.
     */
    public static String appIdHash(GContextHolder contextHolder)
    {
        return Platform.sha1(Platform.getAppId(contextHolder.getContext()));
    }

    public static void deleteConfigFile(/*$ final $*/ GDirectory directory,/*$ final $*/ String namespace)
    {
        // Deletes the file built from the namespace and the same "config_v2" name that load passes
        // to the store. The next load then sees no config file, treats it as a first launch and
        // wipes the keychain entries.
        directory.deleteFile(FileStorageUnit.buildFileName(namespace, Helpers.staticString("config_v2")));
    }

    //! GConfigPrivate additional methods
    public boolean isFirstLaunch()
    {
        return firstLaunch;
    }

    public void setTicketSent(boolean flag)
    {
        // Does nothing when unchanged. Otherwise it updates field and map, saves at once, then
        // fires event 11 with type 4 if started.
        if (flag == ticketSent) return;

        ticketSent = flag;
        settings.put(Helpers.staticString("g.tkSt"), ticketSent);
        saveSettings();
        
        GBrirotoPrivate briroto = _briroto;
        if (null != briroto) {
            eventsOccurred(briroto, 11, 4, null);
        }
    }

    public boolean hasTicketBeenSent()
    {
        return ticketSent;
    }

    public void setAccountsLinked(boolean flag)
    {
        // Same pattern as setTicketSent, with event type 8.
        if (flag == accountsLinked) return;

        accountsLinked = flag;
        settings.put(Helpers.staticString("g.accLnkd"), accountsLinked);
        saveSettings();

        GBrirotoPrivate briroto = _briroto;
        if (null != briroto) {
            eventsOccurred(briroto, 11, 8, null);
        }
    }

    public boolean areAccountsLinked()
    {
        return accountsLinked;
    }

    public void setAccountCreationTime(long time)
    {
        // Stored without saving; it persists with the next save.
        settings.put(Helpers.staticString("g.accCrtd"), time);
    }
    
    public void setCardCreated(boolean flag)
    {
        // Saves at once but fires no event; the card and POI setters below follow the same
        // pattern.
        if (flag == cardCreated) return;
        cardCreated = flag;
        settings.put(Helpers.staticString("g.crdCrtd"), cardCreated);
        saveSettings();
    }

    public boolean hasCardBeenCreated()
    {
        return cardCreated;
    }

    public void setCardPollingEnabled(boolean flag)
    {
        if (flag == cardPollingEnabled) return;
        cardPollingEnabled = flag;
        settings.put(Helpers.staticString("g.crdPoll"), cardPollingEnabled);
        saveSettings();
    }

    public boolean isCardPollingEnabled()
    {
        return cardPollingEnabled;
    }

    public void setCardRefreshEnabled(boolean flag)
    {
        if (flag == cardRefreshEnabled) return;
        cardRefreshEnabled = flag;
        settings.put(Helpers.staticString("g.crdRfr"), cardRefreshEnabled);
        saveSettings();
    }

    public boolean isCardRefreshEnabled()
    {
        return cardRefreshEnabled;
    }

    public void setPoiCreated(boolean flag)
    {
        if (flag == poiCreated) return;

        poiCreated = flag;
        settings.put(Helpers.staticString("g.poiCrtd"), poiCreated);
        saveSettings();
    }

    public boolean hasPoiBeenCreated()
    {
        return poiCreated;
    }

    /**
     * Records when and under which app and API versions the instance was disabled. It is persisted
     * at once and needs the _briroto set by start.
     */
    public void disableInstance()
    {
        GPrimitive instanceDisabled = new Primitive(2);
        instanceDisabled.put(Helpers.staticString("ts"), _briroto.getTime());
        // isInstanceDisabled reads back only "av". "ts" and "pv" are stored but not read in this
        // class.
        instanceDisabled.put(Helpers.staticString("av"), Platform.getAppVersion(_briroto.getContextHolder().getContext()));
        instanceDisabled.put(Helpers.staticString("pv"), _briroto.getApiVersion());

        settings.put(Helpers.staticString("g.instDsbld"), instanceDisabled);
        saveSettings();
    }

    /**
     * The disabled marker lasts only as long as the app version it recorded. As soon as the
     * version differs, the marker is deleted and saved, and the instance counts as enabled. This
     * needs the _briroto set by start.
     */
    public boolean isInstanceDisabled()
    {
        GPrimitive instanceDisabled = settings.get(Helpers.staticString("g.instDsbld"));
        if (null == instanceDisabled) {
            return false;
        }

        String appVersion = Platform.getAppVersion(_briroto.getContextHolder().getContext());
        // Example: a marker saved with av "2.0". After the app reports "2.1", the first call
        // removes the marker and returns false, and later calls find no marker.
        if (!Helpers.safeEquals(instanceDisabled.getString(Helpers.staticString("av")), appVersion)) {
            // App version has changed -- remove disabled key and save
            settings.remove(Helpers.staticString("g.instDsbld"));
            saveSettings();
            return false;
        }

        return true;
    }

    public void saveAccount(String url, String id, String devId, String accountPsw)
    {
        // URLs that cleanupBaseUrl maps to null are dropped silently. The rest get the same
        // normalization load applies to baseUrl, so lookups use the same key form.
        String cleanBaseUrl = UrlParser.cleanupBaseUrl(url);
        if (cleanBaseUrl == null) {
            return;
        }
        String normalizedUrl = UrlParser.prepareBaseUrlConfig(cleanBaseUrl);
        storeAccount(normalizedUrl, id, devId, accountPsw);
    }

    public GPrimitive getAccount(String url)
    {
        // Normalized the same way as in saveAccount so a saved entry is found again.
        String cleanBaseUrl = UrlParser.cleanupBaseUrl(url);
        if (cleanBaseUrl == null) {
            return null;
        }
        String normalizedUrl = UrlParser.prepareBaseUrlConfig(cleanBaseUrl);
        return getAccountByUrl(normalizedUrl);
    }

    public void saveCurrentAccount(String id, String devId)
    {
        storeAccount(baseUrl, accountKey, id, devId);
    }
    
    public GPrimitive getCurrentAccount()
    {
        return getAccountByUrl(baseUrl);
    }

    public void saveCurrentDeviceId(final String deviceId)
    {
        if (Helpers.isEmpty(deviceId) && null != deviceData) {
            return;
        }
        deviceData.put(Helpers.staticString("id"), deviceId);
        saveDeviceData();
    }

    private void storeAccount(String baseUrl, String id, String devId, String accountPsw)
    {
        // Replaces any entry for the same base URL and saves the accounts map at once. accounts
        // must be non-null, which load guarantees.
        final GPrimitive account = new Primitive(2);
        account.put(Helpers.staticString("key"), id);
        account.put(Helpers.staticString("un"), devId);
        account.put(Helpers.staticString("psw"), accountPsw);
        accounts.put(baseUrl, account);
        saveAccounts();
    }

    public GPrimitive getAccountByUrl(String url)
    {
        // Takes the key as given, without normalization. accounts can be null only after the
        // keychain-reading getAccount overload parsed nothing.
        return null == accounts ? null : accounts.get(url);
    }

    public GPrimitive getAccount(final GContextHolder holder, final String namespace, final String baseUrl)
    {
        // Works without load: it reads the accounts entry straight from the keychain for the given
        // namespace. As a side effect it overwrites contextHolder, accountsKey and accounts, then
        // looks the URL up through the normalizing getAccount(String).
        contextHolder = holder;
        accountsKey = FileStorageUnit.buildStorageKey(namespace, null, KEY_ACCOUNTS);
        final GKeychain keychain = HalFactory.openKeychain(contextHolder.getContext(), namespace);
        //! ATTN: dont use encryption here
        final String accountsContent = keychain.load(accountsKey, false);
        // An empty entry returns null and leaves the previous accounts map in place.
        if (Helpers.isEmpty(accountsContent)) {
            return null;
        }
        accounts = JsonSerializer.toPrimitive(accountsContent);
        if (null == accounts) {
            return null;
        }

        return getAccount(baseUrl);
    }

    public GPrimitive getAccounts()
    {
        return accounts;
    }

    public void wipeAccounts()
    {
        // Removes the three keychain entries and resets the in-memory maps. Device data is left
        // without an id or pushV2 until initDeviceData runs again in load.
        keychain.remove(deviceKey, true);
        //! ATTN: dont use encryption here
        keychain.remove(accountsKey, false);
        //! ATTN: use encryption here
        keychain.remove(tokensKey, true);

        deviceData = new Primitive(2);
        accounts = new Primitive(2);
        tokens = new Primitive(2);
    }

    /**
     * Tokens are kept per base URL and saved encrypted right away. The "valid" timestamp is
     * compared against _briroto.getTime().
     */
    public void saveAccessToken(final String access, long timestamp)
    {
        final GPrimitive accessToken = new Primitive(2);
        accessToken.put(Helpers.staticString("token"), access);
        accessToken.put(Helpers.staticString("valid"), timestamp);
        // Keyed by baseUrl, so each server keeps its own token and a new token replaces the old
        // one.
        tokens.put(baseUrl, accessToken);
        saveTokens();
    }

    public String getAccessToken()
    {
        final GPrimitive accessToken = tokens.get(baseUrl);
        if (null == accessToken) {
            return null;
        }
        // A token whose "valid" time is earlier than _briroto.getTime() is removed and saved
        // before null is returned. Example: valid 1000 at time 1001 drops the token, while at time
        // 1000 it is returned.
        if (accessToken.getLong(Helpers.staticString("valid")) < _briroto.getTime()) {
            forgetAccessToken();
            return null;
        }
        return accessToken.getString(Helpers.staticString("token"));
    }

    public void forgetAccessToken()
    {
        // Only the current server's token is removed; tokens under other base URLs stay.
        tokens.remove(baseUrl);        
        saveTokens();
    }

    public void setSupportedServers(GPrimitive supportedServers)
    {
        // Stores the list under "g.iurls", keyed by baseUrl, and creates that map on first use.
        // The settings file is not saved here.
        GPrimitive serversMap = settings.get(Helpers.staticString("g.iurls"));
        if (null == serversMap)
        {
            serversMap = new Primitive(2);
            settings.put(Helpers.staticString("g.iurls"), serversMap);
        }
        serversMap.put(baseUrl, supportedServers);
        // Drops the cached list so the next request rebuilds it with the new servers.
        this.supportedServers = null;
    }

    public void addCustomSupportedServer(String url)
    {
        // Empty URLs are ignored, and a linear scan skips duplicates. Only an actual addition
        // clears the cache.
        if (Helpers.isEmpty(url)) {
            return;
        }

        if (null == customServers) {
            customServers = new GVector<String>();
        }
        else {
            final int size = customServers.size();
            for (int i=0; i<size; ++i) {
                if (Helpers.safeEquals(customServers.elementAt(i), url)) {
                    return;
                }
            }
        }
        customServers.addElement(url);
        supportedServers = null;
    }

    public GArray<String> getSupportedServersAndSchemes()
    {
        // Built once and cached until a server setter clears it. The list holds the current
        // server's stored servers, or two fixed default hosts when none are stored. Then come an
        // optional cards host and six fixed scheme prefixes ending in ":", and finally the custom
        // servers.
        if (null == supportedServers) {
            GVector<String> urls = new GVector<String>();
            GPrimitive masterList = settings.get(Helpers.staticString("g.iurls"));
            GPrimitive servers = (null==masterList) ? null : masterList.get(baseUrl);
            if (null == servers) {
                urls.addElement(Helpers.staticString("briroto.com/"));
                urls.addElement(Helpers.staticString("briroto.me/"));
            } else {
                final String slash = Helpers.staticString("/");
                // Only the keys of the stored servers map are used; its values are ignored.
                // Example: a key without a trailing "/" gets one appended.
                final Enumeration<String> keys = servers.getKeys();
                while (keys.hasMoreElements()) {
                    final String url = keys.nextElement();
                    urls.addElement(url.endsWith(slash) ? url : url+slash);
                }
            }
            
            // The cards check happens only while building, so a later change to "g.cards" shows up
            // only after a server setter clears the cache.
            if (areCardsEnabled()) {
                urls.addElement(Helpers.staticString("briroto.co/"));
            }
            
            urls.addElement(Helpers.staticString("briroto:"));
            urls.addElement(Helpers.staticString("briroto2:"));
            urls.addElement(Helpers.staticString("briroto3:"));
            urls.addElement(Helpers.staticString("briroto4:"));
            urls.addElement(Helpers.staticString("briroto5:"));
            urls.addElement(Helpers.staticString("briroto6:"));
            if (null != customServers) {
                final int size = customServers.size();
                for (int i=0; i<size; ++i) {
                    // Custom URLs are added as given. Since isServerSupported appends "/" to input
                    // lacking "/" or ":", a custom entry matches only if it ends with one of
                    // those.
                    urls.addElement(customServers.elementAt(i));
                }
            }
            supportedServers = urls;
        }
        return supportedServers;
    }

    public boolean isServerSupported(String url)
    {
        // Answers true for an empty URL, or before load has set settings and baseUrl, so nothing
        // is rejected at that stage.
        if (Helpers.isEmpty(url) || (null == settings) || (null == baseUrl)) {
            return true;
        }

        // Verify end delimiter
        if (!url.endsWith("/") && !url.endsWith(":")) {
            // Example: "host" becomes "host/" to match the list format, while "scheme:" is left
            // alone.
            url = url+"/";
        }

        // Now check if recognized
        GArray<String> list = getSupportedServersAndSchemes();
        for (int i=0,size=list.length(); i<size; ++i) {
            // The match is exact and case-sensitive, so no prefix or host-only matching happens.
            if (list.at(i).equals(url)) {
                return true;
            }
        }
        return false;
    }

    public void saveRegistrationToken(String type, String token)
    {
        // Stores the token under pushV2, then baseUrl, then type, with Concurrent.getTime() and
        // the encoded app version, and saves device data at once. A new token replaces the old one
        // for that type. An empty type or a missing pushV2 makes the call a no-op.
        GPrimitive pushV2 = deviceData.get(Helpers.staticString("pushV2"));
        if ((null != pushV2) && !Helpers.isEmpty(type)) {
            GPrimitive push = pushV2.get(baseUrl);
            if (null == push) {
                push = new Primitive(2);
                pushV2.put(baseUrl, push);
            }

            GPrimitive pushObj = new Primitive(2);
            pushObj.put(Helpers.staticString("ts"), Concurrent.getTime());
            pushObj.put(Helpers.staticString("id"), token);
            pushObj.put(Helpers.staticString("ver"), appVersionKey());
            push.put(type, pushObj);
            saveDeviceData();
        }
    }

    public String getRegistrationToken(String type)
    {
        if (Helpers.isEmpty(type)) {
            return null;
        }
        // Returns a token only if it was saved under the current app version and is still inside
        // the window after its ts. A mismatched or stale entry is removed and saved on the way.
        GPrimitive push = deviceData.get(Helpers.staticString("pushV2")).get(baseUrl);
        if (null == push) {
            return null;
        }
        GPrimitive pushObj = push.get(type);
        if (null == pushObj) {
            return null;
        }
        
        // Version is checked before age, so a token from another app version is dropped whatever
        // its age.
        if (!Helpers.safeEquals(appVersionKey(), pushObj.getString(Helpers.staticString("ver"))))
        {
            push.remove(type);
            saveDeviceData();
            return null;
        }
        
        long ts = pushObj.getLong(Helpers.staticString("ts"));
        // Example: ts 1000 gives expiration 604801000. At time 604801001 the token is dropped, and
        // at 604801000 it is returned.
        long expiration = ts + 604800000L;
        long current = Concurrent.getTime();
        if (expiration < current) {
            push.remove(type);
            saveDeviceData();
            return null;
        } else {
            return pushObj.getString(Helpers.staticString("id"));
        }
    }

    public GPrimitive getAllRegistrationTokens()
    {
        // Returns null when the current server has no entries. Otherwise it returns a map from
        // type to token id, which can be empty after filtering.
        GPrimitive push = deviceData.get(Helpers.staticString("pushV2")).get(baseUrl);
        if ((null == push) || (0 == push.size())) {
            return null;
        }

        String version = appVersionKey();
        // Keeps entries with ts at or after this cutoff, the same boundary getRegistrationToken
        // uses. Unlike that method, stale entries are skipped here but not removed.
        long expiration = Concurrent.getTime() - 604800000L;

        GPrimitive result = new Primitive(2);
        Enumeration<String> keys = push.getKeys();

        while (keys.hasMoreElements()) {
            String type = keys.nextElement();
            GPrimitive pushObj = push.get(type);
            String vers = pushObj.getString(Helpers.staticString("ver"));
            long ts = pushObj.getLong(Helpers.staticString("ts"));

            if (Helpers.safeEquals(vers, version) && (ts >= expiration)) {
                String token = pushObj.getString(Helpers.staticString("id"));
                result.put(type, token);
            }
        }

        return result;
    }

    public void clearRegistrationToken(String type)
    {
        GPrimitive pushV2 = deviceData.get(Helpers.staticString("pushV2"));
        // Missing pushV2, empty type, or no entries for the current server all return without
        // saving.
        if ((null == pushV2) || Helpers.isEmpty(type)) {
            return;
        }

        GPrimitive push = pushV2.get(baseUrl);
        if (null == push) {
            return;
        }
        
        push.remove(type);
        saveDeviceData();
    }

    private String appVersionKey()
    {
        // The same encoding is used when saving "ver" and when comparing it, so stored and current
        // values stay comparable.
        return Helpers.filenameEncode(Platform.getAppVersion(contextHolder.getContext()));
    }
    
    public void setConfigLabel(String params)
    {
        settings.put(Helpers.staticString("g.cfgLabel"), params);
    }

    public String getConfigLabel()
    {
        return settings.getString(Helpers.staticString("g.cfgLabel"));
    }

    public void saveConfigVersionInfo()
    {
        // Reuses any existing "g.cfgVer" map and overwrites its app, OS and API version fields,
        // then saves at once. It needs start.
        GPrimitive cfgVersion = settings.get(Helpers.staticString("g.cfgVer"));
        if (null == cfgVersion)
        {
            cfgVersion = CoreFactory.createPrimitive(2);
        }
        cfgVersion.put(Helpers.staticString("av"), Platform.getAppVersion(_briroto.getContextHolder().getContext()));
        cfgVersion.put(Helpers.staticString("ov"), Platform.getOsVersion());
        cfgVersion.put(Helpers.staticString("pv"), _briroto.getApiVersion());
        
        settings.put(Helpers.staticString("g.cfgVer"), cfgVersion);
        saveSettings();
    }

    public boolean hasConfigVersionChanged()
    {
        // Answers true when no record exists or any of the three stored versions differs from the
        // current one. Only an exact match of all three gives false.
        boolean bChanged = true;
        GPrimitive cfgVersion = settings.get(Helpers.staticString("g.cfgVer"));
        
        if (null == cfgVersion) return true;
        
        String appVersion = Platform.getAppVersion(_briroto.getContextHolder().getContext());
        String osVersion = Platform.getOsVersion();
        String protoVersion = _briroto.getApiVersion();

        if (Helpers.safeEquals(cfgVersion.getString(Helpers.staticString("av")), appVersion)
            && Helpers.safeEquals(cfgVersion.getString(Helpers.staticString("ov")), osVersion)
            && Helpers.safeEquals(cfgVersion.getString(Helpers.staticString("pv")), protoVersion) )
        {
            bChanged = false;
        }

        return bChanged;
    }

    public void setViewerToken(String token)
    {
        settings.put(Helpers.staticString("g.viewer"), token);
    }

    public String getViewerToken()
    {
        return settings.getString(Helpers.staticString("g.viewer"));
    }

    private static long parseLogLevel(String strLevel)
    {
        // Names are matched case-insensitively and map to 1 through 6 in the order info, dump,
        // notice, warning, error, critical. An empty or unknown name yields 7. Example: "Warning"
        // gives 4 and "verbose" gives 7.
        long level = 7L;
        if (!Helpers.isEmpty(strLevel)) {
            if (strLevel.equalsIgnoreCase("info")) {
                level = 1L;
            } else if (strLevel.equalsIgnoreCase("dump")) {
                level = 2L;
            } else if (strLevel.equalsIgnoreCase("notice")) {
                level = 3L;
            } else if (strLevel.equalsIgnoreCase("warning")) {
                level = 4L;
            } else if (strLevel.equalsIgnoreCase("error")) {
                level = 5L;
            } else if (strLevel.equalsIgnoreCase("critical")) {
                level = 6L;
            }
        }
        return level;
    }

    public long getDebugLevel()
    {
        return settings.getLong(Helpers.staticString("g.dbgLog"));
    }

    public void setDebugLevel(String strLevel)
    {
        final long level = parseLogLevel(strLevel);
        // Stored without saving, like setFileLevel and setLogUrl below.
        settings.put(Helpers.staticString("g.dbgLog"), level);
    }

    public long getFileLevel()
    {
        return settings.getLong(Helpers.staticString("g.fileLog"));
    }

    public void setFileLevel(String strLevel)
    {
        final long level = parseLogLevel(strLevel);
        settings.put(Helpers.staticString("g.fileLog"), level);
    }

    public void setLogUrl(String url)
    {
        settings.put(Helpers.staticString("g.logUrl"), url);
    }

    public String getLogUrl()
    {
        return settings.getString(Helpers.staticString("g.logUrl"));
    }

    @Override
    public void setLogUploadFrequency(long frequency)
    {
        settings.put(Helpers.staticString("g.logUpFrq"), frequency);
    }

    @Override
    public long getLogUploadFrequency()
    {
        return settings.getLong(Helpers.staticString("g.logUpFrq"));
    }

    public long getGetRate()
    {
        return settings.getLong(Helpers.staticString("g.getRt"));
    }

    /**
     * Fixed in code and not stored in settings, so unlike the other durations it cannot be changed
     * through a setter.
     */
    public long getInviteLifetime()
    {
        // Invite lifetime to be two days.
        return 172800000;
    }

    public void setMaximumTicketDuration(long duration)
    {
        settings.put(Helpers.staticString("g.mxTktLen"), duration);
    }

    public void setPostRatePeriod(int period)
    {
        settings.put(Helpers.staticString("g.ptRtPrd"), period);
    }

    public void setMaximumNicknameLength(int length)
    {
        settings.put(Helpers.staticString("g.mxNmLen"), length);
    }

    // Enables force refreshing of the environment.
    public void setForceRefresh(boolean flag)
    {
        settings.put(Helpers.staticString("g.frcRfr"), flag);
    }

    public boolean shouldForceRefresh()
    {
        return settings.getBool(Helpers.staticString("g.frcRfr"));
    }

    // Used to force the use of briroto's proximity implementation over platform.
    // Also used when the platform proximity is not reliable.
    public boolean useBrirotoProximity()
    {
        // True when "g.frcGlyProx" is set, or when the platform check reports proximity as
        // unreliable. Needs the contextHolder set by load.
        return (settings.getBool(Helpers.staticString("g.frcGlyProx"))) || !HalFactory.isProximityReliable(contextHolder.getContext());
    }

    /******************************************************************************/
    /*------------------------------ Briroto XOA APIs-----------------------------*/
    /******************************************************************************/

    public void setXoaProfile(GPrimitive config)
    {
        // A null config is ignored, so the stored profile list is never removed here.
        if (null == config) {
            return;
        }

        // Replaces the whole profile list without saving. Listeners get event 11 with type 1, the
        // same event setExpireOnArrival sends.
        settings.put(Helpers.staticString("g.advXoaPrf"), config);
        GBrirotoPrivate briroto = _briroto;
        if (null != briroto) {
            eventsOccurred(briroto, 11, 1, null);
        }
    }

    public GPrimitive getXoaProfile()
    {
        return settings.get(Helpers.staticString("g.advXoaPrf"));
    }

    public void setPostRatePluggedHigh(boolean enabled) {
        // Like the stationary and invite-poll setters below, this only changes the in-memory map
        // and persists with the next save.
        settings.put(Helpers.staticString("g.ptRtPlgHg"), enabled);
    }

    public boolean isPostRatePluggedHigh() {
        return settings.getBool(Helpers.staticString("g.ptRtPlgHg"));
    }

    public void setAccuracyPluggedHigh(boolean enabled) {
        settings.put(Helpers.staticString("g.accPlgHg"), enabled);
    }

    public boolean isAccuracyPluggedHigh() {
        return settings.getBool(Helpers.staticString("g.accPlgHg"));
    }

    public void setPostRateStationaryLow(boolean enabled) {
        settings.put(Helpers.staticString("g.ptRtStLw"), enabled);
    }

    public boolean isPostRateStationaryLow() {
        return settings.getBool(Helpers.staticString("g.ptRtStLw"));
    }

    public void setAccuracyStationaryLow(boolean enabled) {
        settings.put(Helpers.staticString("g.accStLw"), enabled);
    }

    public boolean isAccuracyStationaryLow() {
        return settings.getBool(Helpers.staticString("g.accStLw"));
    }

    public void setInvitePollPushEnabled(boolean enabled) {
        settings.put(Helpers.staticString("g.invPolPsh"), enabled);
    }

    public boolean isInvitePollPushEnabled() {
        return settings.getBool(Helpers.staticString("g.invPolPsh"));
    }

}
