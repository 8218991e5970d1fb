/*
 * Collects diagnostic and telemetry events, keeps them in a storage unit named diagnostics, and
 * uploads them through the request manager. start must run first: it creates the storage, handler
 * and upload runnable, and most entry points return at once while not started. Every event passes
 * through logItem, which appends it to the stored array and then either uploads at once or
 * restarts a delayed upload. attemptUpload empties storage before sending, and a failed upload
 * merges the sent items back into whatever was stored meanwhile, still under the capacity limit.
 * checkLocationState and checkPushAvailability log an event only when the polled value differs
 * from the last one seen.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.LibFactory;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GEnRouteManager;

class DiagnosticsCollector implements GDiagnosticsCollectorPrivate
{
    private GEnRouteManagerPrivate _enRouteManager;
    private GStorageUnit _storage;
    private GPrimitive _versionsStore;
    
    private GHandler _handler;
    private Runnable _uploadRunnable;
    
    private GNetworkManager _networkManager;
    private GLocationManager _locationManager;
    /**
     * Both last-seen values start at 1, which the string mappers report as unknown, so the first
     * check logs only when the polled value is something else; for example, a first poll of 3 logs
     * acquired and a second poll of 3 logs nothing.
     */
    private int _locationState = 1;
    private int _pushAvailability = 1;
    
    private boolean _started = false;
    
    public DiagnosticsCollector()
    {
        _versionsStore = CoreFactory.createPrimitive(2);
    }
    
    //---------------------------------------------------------------------
    // GDiagnosticsCollectorPrivate
    //---------------------------------------------------------------------   
    
    @Override
    public boolean start(GEnRouteManager enRouteManager, GContextHolder contextHolder)
    {
        // The handler and runnable created here are reused by every scheduled upload, so
        // scheduling and cancelling always refer to the same runnable object.
        _started = true;
        _enRouteManager = (GEnRouteManagerPrivate) enRouteManager;
        _storage = CoreFactory.createStorage(contextHolder.getContext(), StringLookup.str("diagnostics"));
        _handler = LibFactory.createHandler();
        _uploadRunnable = new UploadRunnable(Helpers.wrapThis(this));
        return true;
    }
    
    @Override
    public void stop()
    {
        // After stop, logEvent, logItem, attemptUpload and the two check methods return without
        // doing anything until start runs again.
        _started = false;
        _enRouteManager = null;
        _storage = null;
        _handler = null;
        _uploadRunnable = null;
    }
    
    @Override
    public void checkLocationState()
    {
        if (!_started) {
            return;
        }
        
        // The location manager is fetched once on first use and then kept, so later checks reuse
        // it.
        if (_locationManager == null) {
            _locationManager = _enRouteManager.getBriroto().getLocationManager();
        }

        int locationState = _locationManager.getLocationState();
        if (locationState != _locationState)
        {
            // Location state changed.
            logLocationStateChange(locationState);
            _locationState = locationState;
        }
    }
    
    @Override
    public void checkPushAvailability()
    {
        if (!_started) {
            return;
        }
        
        if (_networkManager == null) {
            _networkManager = _enRouteManager.getBriroto().getNetworkManager();
        }

        int pushAvailability = _networkManager.getPushAvailability();
        if (pushAvailability != _pushAvailability)
        {
            // Push availability changed.
            logPushAvailabilityChange(pushAvailability);
            _pushAvailability = pushAvailability;
        }
    }
    
    @Override
    public void setVersion(String item, String version)
    {
        // Unlike most methods this one has no started check, so versions can be registered before
        // start; they are sent the next time logVersionInformation runs.
        _versionsStore.put(item, version);
    }
    
    //---------------------------------------------------------------------
    // Diagnostic Events
    //---------------------------------------------------------------------
    
    private void logLocationStateChange(int locationState)
    {
        GPrimitive data = CoreFactory.createPrimitive(2);
        String location_state_str = locationStateToString(locationState); // custom location state values
        data.put(StringLookup.str("state"), location_state_str);
        logEvent(StringLookup.str("telemetry"), StringLookup.str("app_location_settings"),
                 StringLookup.str("enroute_sdk"),
                 StringLookup.str("enroute_sdk"), data, true);
    }
    
    private String locationStateToString(int locationState)
    {
        // Any value other than 2, 3 or 4, including 1, maps to unknown.
        switch (locationState) {
            case 1:
            default:
                return StringLookup.str("unknown");
            case 2:
                return StringLookup.str("denied");
            case 3:
                return StringLookup.str("acquired");
            case 4:
                return StringLookup.str("error");
        }
    }
    
    private void logPushAvailabilityChange(int pushAvailabilityState)
    {
        GPrimitive data = CoreFactory.createPrimitive(2);
        String push_availability_str = pushAvailabilityToString(pushAvailabilityState); // custom push state values
        data.put(StringLookup.str("state"), push_availability_str);
        logEvent(StringLookup.str("telemetry"), StringLookup.str("app_push_settings"),
                 StringLookup.str("enroute_sdk"),
                 StringLookup.str("enroute_sdk"), data, true);
    }
    
    private String pushAvailabilityToString(int pushAvailabilityState)
    {
        // Same layout as locationStateToString, but here 4 maps to denied and 2 to unavailable.
        switch (pushAvailabilityState) {
            case 1:
            default:
                return StringLookup.str("unknown");
            case 2:
                return StringLookup.str("unavailable");
            case 3:
                return StringLookup.str("available");
            case 4:
                return StringLookup.str("denied");
        }
    }
    
    @Override
    public void logVersionInformation()
    {
        // Needs start to have run, as it reads _enRouteManager directly. The core-sdk and
        // enroute-sdk keys are written into the shared versions map, so they replace any value set
        // for those keys through setVersion, and the whole map goes out in one immediate app_info
        // event.
        GPrimitive data = CoreFactory.createPrimitive(2);
        
        // Log OS information.
        GPrimitive os = CoreFactory.createPrimitive(2);
        os.put(StringLookup.str("name"), Platform.getOsName());
        os.put(StringLookup.str("version"), Platform.getOsVersion());
        data.put(StringLookup.str("os"), os);
        
        // Log sdk versions.
        _versionsStore.put(StringLookup.str("core-sdk"), _enRouteManager.getBriroto().getApiVersion());
        _versionsStore.put(StringLookup.str("enroute-sdk"), _enRouteManager.getSdkVersion());
        data.put(StringLookup.str("versions"), _versionsStore);
        
        logEvent(StringLookup.str("telemetry"), StringLookup.str("app_info"),
                 StringLookup.str("enroute_sdk"),
                 StringLookup.str("enroute_sdk"), data, true);
    }
    
    @Override
    public void logEvent(String eventType, String code, String app, String cluster, GPrimitive data, boolean immediately)
    {
        if (!_started) {
            return;
        }
        
        // Wraps the caller's data in an envelope with app, cluster, process id, event type and
        // code, the same shape persistItemCore uses for its truncation marker.
        GPrimitive container = CoreFactory.createPrimitive(2);
        container.put(StringLookup.str("app"), app);
        container.put(StringLookup.str("cluster"), cluster);
        container.put(StringLookup.str("process"), _enRouteManager.getProcessId());
        container.put(StringLookup.str("event_type"), eventType);
        container.put(StringLookup.str("code"), code);
        container.put(StringLookup.str("data"), data);
        
        // The immediately flag is passed on as bypassPersist, but the item is persisted either
        // way; the flag only chooses an upload now over a delayed one.
        logItem(container, immediately);
    }
    
    @Override
    public void logItem(GPrimitive item, boolean bypassPersist)
    {
        if (!_started) {
            return;
        }
        
        // persistItem loads the stored array again itself, so the result of this call is not used.
        getPersistedItems(); // Make sure we exist and ready to be written.
        persistItem(item);
        
        // An immediate item first cancels any pending delayed upload, since attemptUpload sends
        // everything stored, including items that were waiting for the delay.
        if (bypassPersist)
        {
            cancelScheduledUpload();
            attemptUpload();
        }
        else
        {
            scheduleUpload();
        }
    }
    
    private void persistItem(GPrimitive item)
    {
        GPrimitive storedItems = getPersistedItems();
        persistItemCore(storedItems, item);
        _storage.save(storedItems);
    }
    
    private void persistItemCore(GPrimitive collectionDestination, GPrimitive item)
    {
        // Limit the number of persisted items.
        int count = collectionDestination.size();
        // With capacity N, an array of N items gets one truncation marker instead of the new item,
        // giving N+1 entries; from then on count exceeds N and every further item is dropped until
        // an upload clears storage.
        if (count > EnRouteConstants.DIAGNOSTICS_COLLECTOR_MAX_CAPACITY)
        {
            return;
        }
        
        if (count == EnRouteConstants.DIAGNOSTICS_COLLECTOR_MAX_CAPACITY)
        {
            // Mark the log as truncated instead of storing the item.
            GPrimitive container = CoreFactory.createPrimitive(2);
            GPrimitive data = CoreFactory.createPrimitive(2);
            container.put(StringLookup.str("app"), StringLookup.str("enroute-client"));
            container.put(StringLookup.str("cluster"), StringLookup.str("enroute-client-lib"));
            container.put(StringLookup.str("process"), _enRouteManager.getProcessId());
            container.put(StringLookup.str("event_type"), StringLookup.str("metric"));
            container.put(StringLookup.str("code"), StringLookup.str("diagnostics_collector_log_truncated"));
            container.put(StringLookup.str("data"), data);
            
            collectionDestination.put(container);
        }
        else
        {
            collectionDestination.put(item);
        }
    }
    
    private GPrimitive getPersistedItems()
    {
        // When nothing is stored, a new empty array primitive is returned; it is not saved here,
        // so callers must save it themselves for it to persist.
        GPrimitive loadedItems = _storage.load();
        if (null == loadedItems)
        {
            loadedItems = CoreFactory.createPrimitive(1);
        }
        
        return loadedItems;
    }
    
    private void clearPersistedItems()
    {
        _storage.remove();
    }
    
    //--------------------------------------------------------------------------
    // Upload 
    //--------------------------------------------------------------------------
    
    public static class UploadRunnable implements Runnable
    {
        /**
         * Holds the collector so the handler can call the private attemptUpload when the delay
         * runs out.
         */
        public UploadRunnable(DiagnosticsCollector diagnosticsCollector) { _diagnosticsCollector = diagnosticsCollector; }
        
        @Override
        public void run() { _diagnosticsCollector.attemptUpload(); }
        
        private DiagnosticsCollector _diagnosticsCollector;
    }
    
    private void scheduleUpload()
    {
        // Cancelling first means each new non-immediate item restarts the full delay instead of
        // adding a second pending post.
        cancelScheduledUpload();
        _handler.postDelayed(_uploadRunnable, EnRouteConstants.DIAGNOSTICS_COLLECTOR_UPLOAD_DELAY_MS);
    }
    
    private void cancelScheduledUpload()
    {
        _handler.cancel(_uploadRunnable);
    }
    
    private void attemptUpload()
    {
        // Pull items out of the storage (so we are not hogging persistent storage
        // and can continue to add items while (possible) waiting for upload to complete.
        // NOTE: items are NOT removed from storage automatically be getPersistedItems().
        //       They are removed here, but can be added back in diagnosticsUploadFailedHandler().
        if (!_started) {
            return;
        }
        // The same items object is given to both the call and its listener, so a failure restores
        // exactly what was sent; an empty store still produces a call with an empty array.
        GPrimitive items = getPersistedItems();
        clearPersistedItems();
        
        _enRouteManager.getRequestManager().invokeCall(new DiagnosticsUploadCall(items, new DiagnosticsUploadTask(Helpers.wrapThis(this), items)));
    }
    
    /**
     * Nothing is needed on success, because attemptUpload already removed the items from storage.
     */
    protected void diagnosticsUploadCompletedHandler()
    {
    }
    
    protected void diagnosticsUploadFailedHandler(String error, GPrimitive items)
    {
        // Add the items back to persistent storage.
        if (items == null || _storage == null)
        {
            return;
        }
        // The failed items are appended one by one after anything logged since the upload began,
        // so with capacity 100 and 90 new items stored, only 10 failed items go back, then a
        // truncation marker, and the rest are lost.
        GPrimitive storedItems = getPersistedItems();
        GArray<GPrimitive> array = items.getArray();
        for (GPrimitive item : array)
        {
            persistItemCore(storedItems, item);
        }
        _storage.save(storedItems);
    }
    
    //--------------------------------------------------------------------------
    // Diagnostics upload ApiListener class
    //--------------------------------------------------------------------------
    
    private class DiagnosticsUploadTask extends ApiCall.ApiListenerBase
    {
        /**
         * Created per upload, so each listener keeps its own batch of items.
         */
        public DiagnosticsUploadTask(DiagnosticsCollector diagnosticsCollector, GPrimitive items)
        {
            _enRouteManager = diagnosticsCollector._enRouteManager;
            _diagnosticsCollector = diagnosticsCollector;
            _items = items;
        }
        
        ////////////////////////////////////////////////////////////////////////////////////////////
        // GApiRequest
        ////////////////////////////////////////////////////////////////////////////////////////////
        
        @Override
        public void complete(Object apiData, Object extra) { _diagnosticsCollector.diagnosticsUploadCompletedHandler(); }
        
        @Override
        public void failed(String error) { _diagnosticsCollector.diagnosticsUploadFailedHandler(error, _items); }
        
        private DiagnosticsCollector _diagnosticsCollector;
        private GPrimitive _items;
    }
}
