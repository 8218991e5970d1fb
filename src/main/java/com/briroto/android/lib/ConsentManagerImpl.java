package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

/**
 * This class is responsible for the consent related communication with the server.
 */
class ConsentManagerImpl implements GConsentManagerPrivate
{
    /**
     * Listener on the Briroto instance that acts on one event only (type1 1 with bit 4 set in
     * type2); every other event is ignored and it stays registered.
     */
    private static class ConsentEventListener implements GEventListener
    {
        /**
         * Constructs a new instance.
         *
         * @param manager       The consent manager handler.
         * @param sendEndpoint  Specifies whether to upload consent or trigger a simple 'sync' request.
         */
        public ConsentEventListener(ConsentManagerImpl manager, boolean sendEndpoint)
        {
            consentManager = manager;
            sendProperties = sendEndpoint;
        }
        /** {@inheritDoc} */
        public void eventsOccurred(GBriroto briroto, int type1, int type2, Object obj)
        {
            if (1 == type1 && (4 & type2) != 0)
            {
                // True when created by grantConsent, which uploads the stored properties; false
                // when created by start, which only pulls state from the server.
                if (sendProperties)
                {
                    ((GBrirotoPrivate) briroto).getServerPost().invokeEndpoint(new ConsentRequest(new GrantCallback(consentManager), consentManager.getProperties()), true);
                }
                else
                {
                    consentManager.syncWithServer();
                }
                // Removing itself after acting makes each listener fire at most once.
                briroto.removeListener(Helpers.wrapThis(this));
            }
        }

        private ConsentManagerImpl consentManager;    // consent manager instance
        private boolean sendProperties;     // send properties or do a sync
    }

    /**
     * Routes grant results back to the manager; both success overloads end in onGrantComplete, and
     * the response body is not read.
     */
    private static class GrantCallback implements ApiEndpoint.RequestCallback
    {
        public GrantCallback(ConsentManagerImpl manager)
        {
            consentManager = manager;
        }

        @Override
        public void onSuccess(ApiEndpoint me, GPrimitive json)
        {
            // The single-argument form delegates with no page, so both overloads behave alike.
            onSuccess(me, json, null);
        }


        @Override
        public void onSuccess(ApiEndpoint me, GPrimitive json, GPrimitive jsonPage)
        {
            consentManager.onGrantComplete();
        }

        @Override
        public void onFailure(ApiEndpoint me, String details)
        {
            consentManager.onGrantError(details);
        }

        private ConsentManagerImpl consentManager;
    }

    private static class RevokeCallback implements ApiEndpoint.RequestCallback
    {
        public RevokeCallback(ConsentManagerImpl manager)
        {
            consentManager = manager;
        }

        @Override
        public void onSuccess(ApiEndpoint me, GPrimitive json)
        {
            onSuccess(me, json, null);
        }


        @Override
        public void onSuccess(ApiEndpoint me, GPrimitive json, GPrimitive jsonPage)
        {
            consentManager.onRevokeComplete();
        }

        @Override
        public void onFailure(ApiEndpoint me, String details)
        {
            consentManager.onRevokeError(details);
        }

        private ConsentManagerImpl consentManager;
    }

    /**
     * A successful sync merges the server data; a failed one only reports an event and leaves
     * local data unchanged.
     */
    private static class SyncCallback implements ApiEndpoint.RequestCallback
    {
        public SyncCallback(ConsentManagerImpl manager)
        {
            consentManager = manager;
        }

        @Override
        public void onSuccess(ApiEndpoint me, GPrimitive json)
        {
            onSuccess(me, json, null);
        }

        @Override
        public void onSuccess(ApiEndpoint me, GPrimitive json, GPrimitive jsonPage)
        {
            consentManager.mergeSyncResponse(json);
        }

        @Override
        public void onFailure(ApiEndpoint me, String details)
        {
            consentManager.onSyncError(details);
        }

        private ConsentManagerImpl consentManager;
    }

    public ConsentManagerImpl()
    {
        eventSink = new CommonSink(Helpers.staticString("ConsentManager"));
        store = new FileStorageUnit();
        exempt = false; // By default the consent manager requires explicit consent from the user.
    }

    /**
     * Exempt wins over any stored value; USER_CONSENT_NONE is returned both before start has
     * loaded data and when the stored data has no "consent" key.
     */
    @Override
    public String getConsentState()
    {
        // Exempt users have a special type of consent state.
        if (exempt)
        {
            return BrirotoConstants.USER_CONSENT_EXEMPT();
        }

        // Return no consent if we didn't initialize it yet.
        if (null == consentData)
            return BrirotoConstants.USER_CONSENT_NONE();

        // Return the previously set consent result if exists.
        if (consentData.hasKey(Helpers.staticString("consent")))
            return consentData.getString(Helpers.staticString("consent"));

        // Otherwise the user did not provide consent.
        return BrirotoConstants.USER_CONSENT_NONE();
    }

    /**
     * True for a stored YES or for exempt users; NO and NONE both give false.
     */
    @Override
    public boolean hasConsent()
    {
        // Consent is valid for both regular user grant and exempt scenarios.
        return Helpers.safeEquals(getConsentState(),BrirotoConstants.USER_CONSENT_YES())
                || Helpers.safeEquals(getConsentState(),BrirotoConstants.USER_CONSENT_EXEMPT());
    }

    /**
     * Ignored silently when not started, when partnerId is negative, or when previousConsentId is
     * neither the subject nor the guardian consent type; that argument is stored as the "type"
     * field.
     */
    @Override
    public void grantConsent(String previousConsentId, long partnerId)
    {
        // Sanitize input.
        if (null == _briroto)
            return;
        if (partnerId < 0)
            return;
        if (!(Helpers.safeEquals(previousConsentId, BrirotoConstants.CONSENT_TYPE_SUBJECT())
                || Helpers.safeEquals(previousConsentId, BrirotoConstants.CONSENT_TYPE_GUARDIAN())))
            return;

        // Store consent data locally for offline persistence.
        storeConsent(true, previousConsentId, partnerId);
        // Set before the request goes out so a sync response arriving meanwhile is not merged over
        // the new local choice; the grant callbacks clear it.
        syncPending = true;

        // Trigger a consent request to the server.
        GServerPost post = _briroto.getServerPost();
        boolean needsAuthentication = (post.getAuthState() == 1);
        // With auth state 1 the upload is deferred: a one-shot listener sends it after the
        // matching event that follows authenticate().
        if (needsAuthentication)
        {
            ConsentEventListener listener = new ConsentEventListener(Helpers.wrapThis(this), true);
            _briroto.addListener(listener);
            // The sync listener from start is dropped so the same authentication does not also
            // trigger a sync; the grant listener takes its place.
            if (null != this.listener)
            {
                _briroto.removeListener(this.listener);
                this.listener = null;
            }
            post.authenticate();
        }
        else
        {
            // consentData is non-null here because storeConsent has loaded it.
            post.invokeEndpoint(new ConsentRequest(new GrantCallback(Helpers.wrapThis(this)), consentData), true);
        }
    }

    /**
     * Must run between start and stop, since _briroto is dereferenced. The revocation is always
     * stored in memory; with auth state 1 no request is sent, no listener is added and syncPending
     * is left as it was.
     */
    @Override
    public void revokeConsent(long partnerId)
    {
        // Store revoked consent data locally for offline persistence.
        storeConsent(false, null, partnerId);

        // Trigger a server consent revocation request.
        boolean needsAuthentication = (_briroto.getServerPost().getAuthState() == 1);
        if (needsAuthentication)
        {
            // We need active credentials.
            return;
        }
        else
        {
            syncPending = true;
            _briroto.getServerPost().invokeEndpoint(new ConsentRequest(new RevokeCallback(Helpers.wrapThis(this)), consentData), true);
        }
    }

    /**
     * The store must be started before loadConsent reads it; syncPending is reset so the first
     * sync response is merged.
     */
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        store.start(_briroto.getContextHolder(), _briroto.getPrefix(), null, Helpers.staticString("consent_manager"));
        loadConsent();
        syncPending = false;

        // Handle new consent flow.
        if (exempt)
        {
            // Nothing to do here. Exempt users always have consent.
            return;
        }
        if (Helpers.safeEquals(getConsentState(), BrirotoConstants.USER_CONSENT_NONE()))
        {
            // With no consent recorded, listeners receive event 28/1 at once, from within start.
            eventsOccurred(_briroto, 28, 1, null);
        }

        // Sync with the server once authenticated.
        listener = new ConsentEventListener(Helpers.wrapThis(this), false);
        _briroto.addListener(listener);
    }

    /**
     * The store, the sync listener and the Briroto reference are released; consentData and exempt
     * survive, though start reloads consentData from storage.
     */
    @Override
    public void stop()
    {
        // Reset state.
        store.stop();
        if (null != listener && null != _briroto)
        {
            _briroto.removeListener(listener);
            listener = null;
        }
        _briroto = null;
    }

    @Override
    public void syncWithServer()
    {
        // Exempt users never contact the consent endpoint.
        if (exempt)
            return;
        ConsentEndpoint c = new ConsentEndpoint(new SyncCallback(Helpers.wrapThis(this)));
        _briroto.getServerPost().invokeEndpoint(c, false, true);
    }

    @Override
    public GPrimitive getProperties()
    {
        return consentData;
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return eventSink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return eventSink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type1, int type2, Object obj)
    {
        eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, type1, type2, obj);
    }

    @Override
    public boolean hasContext(long key)
    {
        return eventSink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        eventSink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return eventSink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        eventSink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return eventSink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink parent)
    {
        eventSink.deriveContext(parent);
    }

    @Override
    public void exemptFromConsent(boolean exemptUser)
    {
        exempt = exemptUser;
    }

    /**
     * Builds the same file name start() gives the store, so the file can be deleted without a
     * running manager.
     */
    public static void deleteConsentFile(GDirectory directory, String prefix)
    {
        String fileName = FileStorageUnit.buildFileName(prefix, Helpers.staticString("consent_manager"));
        directory.deleteFile(fileName);
    }

    /**
     * Overwrites every field each call; a revoke sets "type" to null. Policy and terms versions
     * are fixed at 1. Nothing reaches disk here; save() runs only after the server confirms.
     */
    private void storeConsent(boolean consentResult, String consentType, long partnerId)
    {
        // Load the stored consent data if it is not loaded yet.
        if (null == consentData)
            loadConsent();

        // Build/extend the consent grant structure.
        if (consentResult)
        {
            consentData.put(Helpers.staticString("consent"), BrirotoConstants.USER_CONSENT_YES());
        }
        else
        {
            consentData.put(Helpers.staticString("consent"), BrirotoConstants.USER_CONSENT_NO());
        }
        consentData.put(Helpers.staticString("created_time"), _briroto.getTime());                      // generation time
        consentData.put(Helpers.staticString("type"), consentType);                                     // consent type
        consentData.put(Helpers.staticString("partner_id"), partnerId);                                 // partner id
        consentData.put(Helpers.staticString("application"), Platform.getAppName(_briroto.getContextHolder().getContext()));                // application name
        consentData.put(Helpers.staticString("app_version"), Platform.getAppVersion(_briroto.getContextHolder().getContext()));                // application version
        consentData.put(Helpers.staticString("privacy_policy_version"), 1L);                            // privacy policy version
        consentData.put(Helpers.staticString("terms_conditions_version"), 1L);                          // terms and conditions version
    }

    private void loadConsent()
    {
        consentData = store.load();
        // Falls back to an empty type 2 primitive, so consentData is never null after this.
        if (null == consentData)
            consentData = CoreFactory.createPrimitive(2);
    }

    private void save()
    {
        store.save(consentData);
    }

    /**
     * Disk is written only on server success; after an error the change stays in memory but is not
     * persisted.
     */
    private void onGrantComplete()
    {
        syncPending = false;

        // Offline storage provides caching support for consent data.
        save();
        eventsOccurred(_briroto, 28, 2, null);
    }

    private void onGrantError(String details)
    {
        syncPending = false;
        eventsOccurred(_briroto, 28, 4, details);
    }

    private void onRevokeComplete()
    {
        syncPending = false;

        // Offline storage provides caching support for consent data.
        save();
        eventsOccurred(_briroto, 28, 8, null);
    }

    private void onRevokeError(String details)
    {
        syncPending = false;
        eventsOccurred(_briroto, 28, 16, details);
    }

    /**
     * While a grant or revoke is pending the response is dropped and no 28/32 event is raised.
     */
    private void mergeSyncResponse(GPrimitive json)
    {
        // Skip while a local change is still being sent.
        if (syncPending)
            return;

        // Sanity checks.
        GPrimitive prim = json.get(Helpers.staticString("id"));
        // Fields are copied only when the response has an "id" whose type is not 64; otherwise
        // local data is untouched, but 28/32 is still raised.
        if (null != prim && 64 != prim.type())
        {
            // Grab synchronized data from the server and update locally.
            copyField(json, Helpers.staticString("consent"));
            copyField(json, Helpers.staticString("created_time"));
            copyField(json, Helpers.staticString("type"));
            copyField(json, Helpers.staticString("partner_id"));
            copyField(json, Helpers.staticString("application"));
            copyField(json, Helpers.staticString("app_version"));
            copyField(json, Helpers.staticString("privacy_policy_version"));
            copyField(json, Helpers.staticString("terms_conditions_version"));
            save();
        }
        eventsOccurred(_briroto, 28, 32, null);
    }

    /**
     * Only type 8 (stored as long) and type 32 (stored as string) values are copied; missing keys
     * and other types keep the local value.
     */
    private void copyField(GPrimitive json, String key)
    {
        if (json.hasKey(key))
        {
            GPrimitive prim = json.get(key);
            if (prim.type() == 8)
                consentData.put(key, prim.getLong());
            else if (prim.type() == 32)
                consentData.put(key, json.getString(key));
        }
    }

    private void onSyncError(String details)
    {
        eventsOccurred(_briroto, 28, 64, details);
    }

    private CommonSink eventSink;
    private GBrirotoPrivate _briroto;
    private GPrimitive consentData;
    private FileStorageUnit store;
    private GEventListener listener;
    private boolean exempt;
    private boolean syncPending;
}
