/*
 * Keeps the client's points of interest in step with the server. Each POI sits in an ordered
 * vector and, once it has an id, in an id-keyed table. Local adds and updates take effect at once
 * and are also sent as requests; the callbacks later merge the server's data, drop the POI, or
 * re-fetch it. A full sync reconciles the local set against the server's list, and a listener on
 * the config triggers that sync. Changes are announced through the CommonSink as events of type
 * 26: code 1 after a sync, 2 after an add, 4 after an update and 8 after a removal.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoi;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class PoiManager implements GPoiManagerPrivate
{
    ///////////////////////////////////////////////////////////////////////////
    // Inner class for handling requests to the server.
    ///////////////////////////////////////////////////////////////////////////
    private static class RefreshCallback implements ApiEndpoint.RequestCallback
    {
        /**
         * The POI is cast to GPoiPrivate here, so passing a GPoi of another implementation throws
         * ClassCastException when the callback is created.
         */
        public RefreshCallback(PoiManager owner, GPoi poi)
        {
            _owner  = owner;
            _poi    = (GPoiPrivate) poi;
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive result)
        {
            // Call the 3 argument version.
            onSuccess(endpoint, result, null);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive result, GPrimitive data)
        {
            // The server's fields are copied into the POI only when the result is non-null and
            // non-empty (see updateFromPrimitive).
            _owner.updateFromPrimitive(_poi, result);
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String err)
        {
            // Only "invalid_access" and "invalid_poi" remove the POI locally; any other error
            // leaves it as it is.
            if (err.equals("invalid_access") || err.equals("invalid_poi"))
            {
                _owner.dropPoi(_poi);
            }
        }

        private PoiManager     _owner;
        private GPoiPrivate   _poi;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner class for handling requests to the server.
    ///////////////////////////////////////////////////////////////////////////
    private static class AddCallback implements ApiEndpoint.RequestCallback
    {
        public AddCallback(PoiManager owner, GPoi poi)
        {
            _owner  = owner;
            _poi    = (GPoiPrivate) poi;
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive result)
        {
            // Call the 3 argument version.
            onSuccess(endpoint, result, null);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive result, GPrimitive data)
        {
            // Stores the server's data in the POI, including the id it now carries, and indexes
            // the POI by that id.
            _owner.applyServerPoi(_poi, result);
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String err)
        {
            // Remove the POI we added to the POI Manager
            _owner.deletePoiLocal(_poi);
        }

        private PoiManager     _owner;
        private GPoiPrivate   _poi;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner class for handling requests to the server.
    ///////////////////////////////////////////////////////////////////////////
    private static class UpdateCallback implements ApiEndpoint.RequestCallback
    {
        public UpdateCallback(PoiManager owner, GPoi poi)
        {
            _owner = owner;
            _poi = (GPoiPrivate) poi;
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive result)
        {
            // Call the 3 argument version.
            onSuccess(endpoint, result, null);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive result, GPrimitive data)
        {
            _owner.updateFromPrimitive(_poi, result);
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String err)
        {
            if (err.equals("invalid_access") || err.equals("invalid_poi"))
            {
                _owner.dropPoi(_poi);
            }
            else if (err.equals("failed_to_update"))
            {
                // updatePoi has already merged the change locally, so re-fetching lets the
                // server's version overwrite that optimistic merge when the update fails.
                _owner.refreshPoi((GPoi)_poi);
            }
        }

        private PoiManager     _owner;
        private GPoiPrivate   _poi;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner class for handling requests to the server.
    ///////////////////////////////////////////////////////////////////////////
    private static class RemoveCallback implements ApiEndpoint.RequestCallback
    {
        public RemoveCallback(PoiManager owner, GPoi poi)
        {
            _owner = owner;
            _poi = (GPoiPrivate) poi;
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive result)
        {
            // Call the 3 argument version.
            onSuccess(endpoint, result, null);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive result, GPrimitive data)
        {
            // The POI leaves the local list only after the server confirms the removal, which
            // fires code 8.
            _owner.deletePoi(_poi);
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String err)
        {
            if (err.equals("invalid_access") || err.equals("invalid_poi"))
            {
                _owner.dropPoi(_poi);
            }
            else if (err.equals("failed_to_remove"))
            {
                // As with updates, a failed removal re-fetches the POI so the local copy matches
                // the server.
                _owner.refreshPoi((GPoi)_poi);
            }
        }

        private PoiManager     _owner;
        private GPoiPrivate   _poi;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner class for handling requests to the server.
    ///////////////////////////////////////////////////////////////////////////
    private static class SyncCallback implements ApiEndpoint.RequestCallback
    {
        public SyncCallback(PoiManager owner)
        {
            _owner = owner;
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive result)
        {
            // Call the 3 argument version.
            onSuccess(endpoint, result, null);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive result, GPrimitive data)
        {
            // Only a result whose type() is 1 is treated as the POI list; anything else is
            // ignored, and _synced is not changed.
            if (1 == result.type())
            {
                _owner.onPoisReceived(result);
            }
        }

        /**
         * Sync failures are ignored, so _synced stays false until a later sync succeeds or the
         * no-POI path in syncWithServer sets it.
         */
        @Override
        public void onFailure(ApiEndpoint endpoint, String err) {}

        private PoiManager _owner;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner class for handling config changes.
    ///////////////////////////////////////////////////////////////////////////
    private static class ConfigListener implements GEventListener
    {
        public ConfigListener(PoiManager owner)
        {
            _owner = owner;
        }

        @Override
        public void eventsOccurred(GBriroto src, int type, int code, Object info)
        {
            // Check for config update events.
            if (11 == type)
            {
                // Only type-11 events whose code has bit 8 set start a sync; for example code 9 or
                // 12 triggers it, but code 4 does not.
                if (0 != (code & 8))
                {
                    _owner.syncWithServer();
                }
            }
        }

        private PoiManager _owner;
    }

    ///////////////////////////////////////////////////////////////////////////
    // PoiManager Implementation.
    ///////////////////////////////////////////////////////////////////////////
    public PoiManager()
    {
        // The sink stores listeners and contexts; the GCommon methods at the end of the class
        // forward to it.
        _sink = new CommonSink(Helpers.staticString("PoiManager"));
        _pois = new GVector<GPoi>();
        _poisById = new GHashtable<String, GPoi>();
    }

    ///////////////////////////////////////////////////////////////////////////
    // GPoiManager Implementation.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void start(GBriroto briroto)
    {
        // start() has to run before the other methods because it sets _briroto and _configPrivate,
        // which most of them use. It then registers the config listener and runs the first sync.
        _briroto = (GBrirotoPrivate)briroto;
        _configPrivate = _briroto.getConfigPrivate();
        _configListener = new ConfigListener(Helpers.wrapThis(this));
        _briroto.getConfig().addListener(_configListener);
        syncWithServer();
    }

    @Override
    public void stop()
    {
        // Empties and releases both collections, unregisters the config listener and drops the
        // references, so the manager holds no data or listeners afterwards.
        _pois.removeAllElements();
        _pois = null;
        _poisById.clear();
        _poisById = null;
        _briroto.getConfig().removeListener(_configListener);
        _configListener = null;
        _briroto = null;
        _sink = null;
    }

    @Override
    public void syncWithServer()
    {
        // When the config reports that no POI was ever created and no accounts are linked, no
        // request is made. The first call in this state marks the manager synced and fires code 1
        // with the current list; later calls fire nothing.
        if (!_configPrivate.hasPoiBeenCreated() && !_configPrivate.areAccountsLinked())
        {
            // Nothing to do, no POIs have been defined and
            // accounts are not linked
            if (!_synced)
            {
                _synced = true;
                CardEventNotifier.notifyEvent(_briroto, Helpers.wrapThis(this), 26, 1, _pois);
            }
        }
        else
        {
            // Fetch POIs from server
            PoiListRequest req = new PoiListRequest(_briroto, new SyncCallback(Helpers.wrapThis(this)));
            // Otherwise the full list is requested; SyncCallback passes it on to onPoisReceived.
            _briroto.getServerPost().invokeEndpoint(req, false, true);
        }
    }

    public void refreshPoi(GPoi poi)
    {
        // Fetches a single POI; RefreshCallback updates it in place or drops it on
        // "invalid_access" or "invalid_poi".
        PoiFetchRequest req = new PoiFetchRequest(_briroto, new RefreshCallback(Helpers.wrapThis(this), poi), poi);
        _briroto.getServerPost().invokeEndpoint(req, false, true);
    }

    @Override
    public boolean isSynced()
    {
        return _synced;
    }

    @Override
    public GArray<GPoi> getPois()
    {
        return _pois;
    }

    @Override
    public void addPoi(GPoi poi)
    {
        // Null POIs, POIs that already have an id, and calls made without consent are ignored.
        if (null == poi)
        {
            return;
        }
        else if (poi.getId() != null)
        {
            return;
        }
        else if (!_briroto.getConsentManager().hasConsent())
        {
            return;
        }

        // The POI joins the list right away, without an id, so findPoiById cannot see it until
        // AddCallback runs applyServerPoi. If the request fails, deletePoiLocal takes it out
        // again.
        PoiCreateRequest req = new PoiCreateRequest(_briroto, new AddCallback(Helpers.wrapThis(this), poi), poi);
        _briroto.getServerPost().invokeEndpoint(req, false, true);

        // Add the POI to the POI Manager
        addLocalPoi(poi);
    }

    @Override
    public void updatePoi(GPoi poi, GPoi updatedPoi)
    {
        if (null == updatedPoi)
        {
            return;
        }

        if (null == poi)
        {
            return;
        }

        if (!_briroto.getConsentManager().hasConsent())
        {
            return;
        }

        // The request is built before the local merge, so the URL uses poi's current id and the
        // body comes from updatedPoi.
        UpdatePoiRequest req = new UpdatePoiRequest
                (
                        _briroto,
                        new UpdateCallback(Helpers.wrapThis(this), poi),
                        poi,
                        updatedPoi
                );
        _briroto.getServerPost().invokeEndpoint(req, false, true);

        // Merge the POI changes to the existing POI
        mergePoi(poi, updatedPoi);
    }

    @Override
    public void removePoi(GPoi poi)
    {
        if (poi == null)
        {
            return;
        }

        // The local list is not changed here; the POI disappears only when RemoveCallback reports
        // success, "invalid_access" or "invalid_poi".
        PoiUpdateRequest req = new PoiUpdateRequest(_briroto, new RemoveCallback(Helpers.wrapThis(this), poi), poi);
        _briroto.getServerPost().invokeEndpoint(req, false, true);
    }

    @Override
    public GPoi findPoiById(String id)
    {
        // An empty id returns null without a lookup; otherwise the table returns null for ids it
        // does not hold.
        if (Helpers.isEmpty(id))
        {
            return null;
        }
        return _poisById.get(id);
    }

    ///////////////////////////////////////////////////////////////////////////
    // PoiManager internals.
    ///////////////////////////////////////////////////////////////////////////
    public void onPoisReceived(GPrimitive prim)
    {
        // _synced is set before the list is applied. The config's POI-created flag then records
        // whether the reconciled list is non-empty.
        _synced = true;

        applyPrimitives(prim);

        // Record in the config whether any POIs exist.
        boolean created = _pois.length() > 0;
        _configPrivate.setPoiCreated(created);
        eventsOccurred(_briroto, 26, 1, _pois);
    }

    private void applyPrimitives(GPrimitive prim)
    {
        // Create a temporary copy of the POI list
        GVector<GPoi> removePois = _pois.clone();

        // Iterate over all primitives
        int size = prim.size();
        // Entries are matched by their "id" string. For example, with local POIs A, B and a C
        // without an id, and server entries A and D: A is updated, D is added (code 2), B is
        // dropped (code 8), and C is kept because it has no id.
        for (int ii = 0; ii < size; ++ii)
        {
            GPrimitive subPrim = prim.get(ii);

            // See if this POI is already held inside the internal list
            GPoiPrivate poi = (GPoiPrivate) findPoiById(subPrim.getString(Helpers.staticString("id")));
            // Existing POIs are updated in place without an event; only new ones (through
            // addLocalPoi) and dropped ones fire events.
            if (poi == null)
            {
                // Create a new POI and add it to the list
                poi = new PoiImpl();
                PoiSerializer.fromPrimitive(poi, subPrim);

                // Add to the POI manager
                addLocalPoi(poi);
            }
            else
            {
                // Update existing POI
                PoiSerializer.fromPrimitive(poi, subPrim);

                // Remove POI from temp list so that it is not considered removed
                removePois.removeElement(poi);
            }
        }

        // Remove all POIs that were not contained in the payload
        int len = removePois.length();
        // This loop walks the snapshot, not _pois, so dropPoi removing entries from _pois does not
        // shift its indices.
        for (int ii = 0; ii < len; ++ii)
        {
            GPoiPrivate poi = (GPoiPrivate) removePois.elementAt(ii);

            // If the POI has an id, then it was on the server
            if (!Helpers.isEmpty(poi.getId()))
            {
                // Remove the POI from the POI manager
                dropPoi(poi);
            }
        }
    }

    private void addLocalPoi(GPoi poi)
    {
        // Add the POI to the list and to the id-based hashtable
        _pois.addElement(poi);
        // A POI without an id is held only in the vector; it enters the table later through
        // applyServerPoi.
        if (poi.getId() != null)
        {
            _poisById.put(poi.getId(), poi);
        }

        // Fire add event
        eventsOccurred(_briroto, 26, 2, poi);
    }

    /**
     * Nothing is added to _pois here: the POI is expected to be in the list already, from addPoi.
     */
    public void applyServerPoi(GPoiPrivate poi, GPrimitive prim)
    {
        // Merge POI with new information
        PoiSerializer.fromPrimitive(poi, prim);

        // Add the POI to the id-based hashtable
        _poisById.put(poi.getId(), poi);

        // Record in the config that a POI has been created, in case the POI
        // was not synchronized before creating and posting it
        // to the server
        _configPrivate.setPoiCreated(true);

        // Fire POI updated event
        eventsOccurred(_briroto, 26, 4, poi);
    }

    public void deletePoiLocal(GPoiPrivate poi)
    {
        // Delete POI
        deletePoi(poi);
    }

    private void mergePoi(GPoi oldPoi, GPoi newPoi)
    {
        // Merge changes
        GPoiPrivate privOldPoi = (GPoiPrivate) oldPoi;
        if (privOldPoi != null)
        {
            privOldPoi.merge(newPoi);
        }

        // Fire update event
        eventsOccurred(_briroto, 26, 4, oldPoi);
    }

    /**
     * A null or empty primitive leaves the POI unchanged and fires no event.
     */
    public void updateFromPrimitive(GPoi poi, final GPrimitive prim)
    {
        // Make sure prim is not null
        if (prim != null && prim.size() > 0)
        {
            // Update existing POI
            PoiSerializer.fromPrimitive(poi, prim);

            // Fire update event
            eventsOccurred(_briroto, 26, 4, poi);
        }
    }

    /**
     * deletePoi and deletePoiLocal both end up here; a POI with a null id is removed only from the
     * vector.
     */
    private void dropPoi(GPoi poi)
    {
        // Remove the POI
        _pois.removeElement(poi);
        if (poi.getId() != null)
        {
            _poisById.remove(poi.getId());
        }

        // Fire delete event
        eventsOccurred(_briroto, 26, 8, poi);
    }

    public void deletePoi(GPoi poi)
    {
        // Remove the POI from the list and the id-based hashtable
        dropPoi(poi);
    }

    ///////////////////////////////////////////////////////////////////////////
    // GCommon implementation.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto src, int type, int code, Object info)
    {
        // Each event names this manager, passed through Helpers.wrapThis, as its emitter,
        // alongside the src argument.
        _sink.eventsOccurred(Helpers.wrapThis(this), src, type, code, info);
    }

    @Override
    public boolean hasContext(long type)
    {
        return _sink.hasContext(type);
    }

    @Override
    public void associateContext(long type, Object context)
    {
        _sink.associateContext(type, context);
    }

    @Override
    public Object getContext(long type)
    {
        return _sink.getContext(type);
    }

    @Override
    public void clearContext(long type)
    {
        _sink.clearContext(type);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    private GBrirotoPrivate _briroto;
    private ConfigListener _configListener;
    private GConfigPrivate _configPrivate;
    private CommonSink _sink;
    private GVector<GPoi> _pois;
    private GHashtable<String, GPoi> _poisById;
    /**
     * Starts false and becomes true on the no-POI path in syncWithServer or when a list is
     * received; nothing here sets it back to false.
     */
    private boolean _synced = false;
}
