/*
 * Keeps a table of handoff providers keyed by provider id, tracks which one is active and reports
 * switches to listeners. The constructor registers three providers. start() hands the briroto
 * object to each provider and stop() stops them, and only while stopped can overrideProviderConfig
 * merge configuration into a provider. forceHandoffProvider and disableHandoffProvider switch
 * providers through setHandoffProvider, which activates and deactivates forceable providers and
 * fires event 12. Listener and context calls forward to a CommonSink named "Handoff".
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class HandoffManagerImpl implements GHandoffManagerPrivate {
    private CommonSink sink;
    private GHashtable<String, GHandoffProviderPrivate> providers;
    private GHandoffProviderPrivate activeProvider;
    private GBrirotoPrivate _briroto;

    /**
     * Providers are registered under their own id, so two sharing an id would leave only the later
     * one in the table.
     */
    public HandoffManagerImpl() {
        this.sink = new CommonSink(Helpers.staticString("Handoff"));
        this.providers = new GHashtable<String, GHandoffProviderPrivate>();

        GHandoffProviderPrivate provider = new GogoService();
        providers.put(provider.getProviderId(), provider);

        provider = new MojioProvider();
        providers.put(provider.getProviderId(), provider);

        provider = new TicketHandoffProvider();
        providers.put(provider.getProviderId(), provider);
    }

    ////////////////////////
    // GHANDOFF MANAGER //
    //////////////////////

    @Override
    public GHandoffProvider getHandoffProvider() {
        return this.activeProvider;
    }

    @Override
    public void overrideProviderConfig(String providerId, GPrimitive config) {
        // Overrides are accepted only while not started, because _briroto is set by start() and
        // cleared by stop(). An empty id or a null config is ignored.
        if (null != this._briroto || Helpers.isEmpty(providerId) || null == config) {
            return;
        }

        GHandoffProviderPrivate provider = this.providers.get(providerId);
        if (null == provider) {
            return;
        }

        GPrimitive providerConfig = provider.getConfig();
        if (null == providerConfig) {
            return;
        }

        // Only keys present in config are written; other entries already in the provider's config
        // are left as they are by this loop.
        Enumeration<String> configKeys = config.getKeys();
        while (configKeys.hasMoreElements()) {
            String key = configKeys.nextElement();
            GPrimitive value = config.get(key);
            providerConfig.put(key, value.clone());
        }
    }

    @Override
    public boolean forceHandoffProvider(String providerId, GPrimitive profile) {
        // A non-forceable provider that is already active cannot be displaced by forcing, so the
        // call fails before the id is even checked.
        if (null!= this.activeProvider) {
            if (!this.activeProvider.isForceable()) {
                return false;
            }
        }
        if (null == providerId) {
            return false;
        }
        if (!this.providers.containsKey(providerId)) {
            return false;
        }

        GHandoffProviderPrivate provider = this.providers.get(providerId);
        if (null == provider) {
            return false;
        }
        if (!provider.isForceable()) {
            return false;
        }

        // The profile is set before setHandoffProvider, so it is in place when activateProvider
        // runs; if this provider is already active the switch returns early but the new profile
        // still sticks.
        provider.setProfile(profile);
        setHandoffProvider(provider);
        return true;
    }

    @Override
    public boolean disableHandoffProvider() {
        // Only a forceable active provider can be cleared here; with no active provider or a
        // non-forceable one, nothing changes and false is returned.
        if (null!= this.activeProvider) {
            if (this.activeProvider.isForceable()) {
                setHandoffProvider(null);
                return true;
            }
        }

        return false;
    }

    ///////////////////////////////
    // GHANDOFF MANAGER PRIVATE //
    //////////////////////////////

    @Override
    public void start(GBrirotoPrivate briroto) {
        // _briroto is set first; it also closes overrideProviderConfig.
        this._briroto = briroto;
        Enumeration<String> keyEnum = this.providers.keys();
        while (keyEnum.hasMoreElements()) {
            String providerId = keyEnum.nextElement();
            GHandoffProviderPrivate provider = this.providers.get(providerId);
            // Every registered provider is started, not only the active one.
            provider.start(this._briroto);
        }
    }

    @Override
    public void stop() {
        Enumeration<String> keyEnum = this.providers.keys();
        while (keyEnum.hasMoreElements()) {
            String providerId = keyEnum.nextElement();
            GHandoffProviderPrivate provider = this.providers.get(providerId);
            provider.stop();
        }
        this._briroto = null;
    }

    @Override
    public void setActive(boolean resume) {
        // Only the active provider learns of pause and resume; the others get no call.
        if (null != this.activeProvider) {
            this.activeProvider.setActive(resume);
        }
    }

    @Override
    public void setHandoffProvider(GHandoffProviderPrivate provider) {
        // Re-selecting the current provider is a no-op and fires no event.
        if (provider == this.activeProvider) {
            return;
        }
        if (null != this.activeProvider) {
            // Non-forceable providers are recorded as active without activateProvider or
            // deactivateProvider calls; e.g. switching from forceable A to non-forceable B
            // deactivates A, leaves B alone, and fires event 12 with info 1 and B as extra.
            if (this.activeProvider.isForceable()) {
                this.activeProvider.deactivateProvider();
            }
        }
        if (null != provider) {
            if (true == provider.isForceable()) {
                provider.activateProvider();
            }
        }
        this.activeProvider = provider;
        int state = null == this.activeProvider
                    ? 4 : 1;
        // Passes _briroto, which is null if this runs before start() or after stop().
        eventsOccurred(this._briroto, 12, state, this.activeProvider);
    }

    /////////////////////////
    // GEVENTSINK METHODS //
    ////////////////////////

    @Override
    public boolean addListener(GEventListener listener) {
        return this.sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener) {
        return this.sink.removeListener(listener);
    }

    public boolean removeAllListeners() {
        return this.sink.removeAllListeners();
    }

    @Override
    public GArray<GEventListener> getListeners() {
        return this.sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int eventType, int info, Object extra) {
        // The sink is given this manager as the event source.
        this.sink.eventsOccurred(Helpers.<HandoffManagerImpl>wrapThis(this), briroto, eventType, info, extra);
    }

    @Override
    public boolean hasContext(long key) {
        return this.sink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object value) {
        this.sink.associateContext(key, value);
    }

    @Override
    public Object getContext(long key) {
        return this.sink.getContext(key);
    }

    @Override
    public void clearContext(long key) {
        this.sink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys() {
        return this.sink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink derivedSink) {
        this.sink.deriveContext(derivedSink);
    }
}
