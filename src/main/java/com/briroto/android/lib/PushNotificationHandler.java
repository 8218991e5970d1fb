/*
 * Parses incoming push packets as JSON, dispatches on their type string to handlers, and reports
 * each handled type to listeners as an event whose what bit identifies the type. Refresh requests
 * that cannot run at once are kept as OR-ed bits in shared preferences under sync_flags_v2. Those
 * bits wait there until start, or setActive(true) with an instance set, takes and applies them.
 * start sets _briroto and stop clears it. Most handlers still parse and return their data when no
 * instance is set and only skip the work that needs it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GSharedPreferences;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

class PushNotificationHandler implements GNotificationCenter 
{
    private GBrirotoPrivate _briroto;
    private GSharedPreferences  _preferences;
    private CommonSink          _sink;
    private String              _syncFlagsKey;
    /**
     * Set true on the first packet with a non-empty type, even an unrecognised one, and never
     * reset to false.
     */
    private boolean             _pushEnabled;

    public PushNotificationHandler(GContextHolder contextHolder, String preferencesKey) 
    {
        _preferences = HalFactory.openSharedPreferences(contextHolder.getContext(), preferencesKey);
        _sink = new CommonSink(Helpers.staticString("Notifications"));
        _syncFlagsKey = Helpers.staticString("sync_flags_v2");
        _pushEnabled = false;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // Taking clears the stored bits before they are applied, so the same bits are not applied
        // again on a later start or activation.
        int flags = takePendingSyncFlags();
        // Applying any nonzero flag dereferences _briroto, so start needs a non-null instance when
        // flags are pending.
        applySyncFlags(flags);
    }

    @Override
    public void stop()
    {
        _briroto = null;
    }

    @Override
    public void setActive(boolean active)
    {
        // Only activation with an instance present drains pending flags; deactivation does
        // nothing.
        if (active && _briroto != null) {
            int flags = takePendingSyncFlags();
            applySyncFlags(flags);
        }
    }

    @Override
    public void handle(String packet)
    {
        handle(packet, null);
    }

    @Override
    public void handle(String packet, String address)
    {
        // Runs before the packet is validated, so the retry happens even for empty or unparsable
        // packets.
        if (_briroto != null && _briroto.isStarted()) {
            if (_briroto.getConfigPrivate().shouldForceRefresh()) {
                _briroto.getJobQueue().retryAll(false);
            }
        }

        if (Helpers.isEmpty(packet)) {
            return;
        }

        GPrimitive json = JsonSerializer.toPrimitive(packet);
        if (json == null) {
            return;
        }

        String type = json.getString(Helpers.staticString("type"));
        if (Helpers.isEmpty(type)) {
            return;
        }

        _pushEnabled = true;

        Object extra = null;
        int what = 0;
        // Types whose handler returns null set what to 0 and post nothing. n_viewer, n_sync,
        // n_config, n_cards_feed and n_card always post. n_group and unknown types post nothing
        // but still enable push.
        if (type.equals("n_invite")) {
            // Invite notification received (new code to process).
            extra = handleInvite(json, packet, address);
            what = (extra != null) ? 1 : 0;
        } else if (type.equals("n_group")) {
            // Group notifications are ignored.
        } else if (type.equals("n_viewer")) {
            // Viewer notification received.
            refreshAndPost();
            what = 4;
        } else if (type.equals("n_data_value")) {
            // User message received.
            extra = handleUserData(json);
            what = (extra != null) ? 8 : 0;
        } else if (type.equals("n_refresh")) {
            // Refresh notification received (list of flags specifying which part of the data to refresh).
            extra = handleFlags(json);
            what = (extra != null) ? 16 : 0;
        } else if (type.equals("n_echo")) {
            // Echo notification received (its data is echoed back to the server).
            extra = handleEcho(json);
            what = (extra != null) ? 32 : 0;
        } else if (type.equals("n_sync")) {
            // Favorites sync notification received (contains the current favorite list version number).
            extra = handleFavorites(json);
            what = (extra != null) ? 64 : 0;
        } else if (type.equals("n_config")) {
            handleConfig(json);
            what = 128;
        } else if (type.equals("n_cards_feed")) {
            // Cards feed notification received.
            extra = handleCardsFeed(json);
            what = 256;
        } else if (type.equals("n_card")) {
            // Card notification received.
            extra = handleCard(json);
            what = 512;
        }

        if (what != 0) {
            // When stopped, _briroto is null and the event carries a null source.
            eventsOccurred(_briroto, 65542, what, extra);
        }
    }

    @Override
    public boolean isPushEnabled()
    {
        return _pushEnabled;
    }

    private String handleInvite(GPrimitive json, String packet, String address)
    {
        // The code is returned even without an instance, so the invite event still fires; decoding
        // happens only when an instance exists.
        String code = json.getString(Helpers.staticString("code"));
        if (Helpers.isEmpty(code)) {
            return null;
        }

        if (_briroto != null) {
            GInvitePrivate invite = new InviteImpl(6, null, null, null);
            invite.setText(packet);
            invite.setAddress(address);
            _briroto.decodeInvite(code, 1, invite);
        }

        return code;
    }

    private void refreshAndPost()
    {
        // Nothing is posted unless the instance allows it; invites are refreshed first only while
        // the instance is not active.
        if (_briroto != null && _briroto.okToPost()) {
            if (!_briroto.isActive()) {
                _briroto.getTicketProtocol().refreshInvites();
            }
            _briroto.getServerPost().doPost();
        }
    }

    private GUserMessage handleUserData(GPrimitive json)
    {
        // Requires an id and data holding a nonzero t plus n and v; pid is read but not checked.
        String userId = json.getString(Helpers.staticString("id"));
        GPrimitive primData = json.get(Helpers.staticString("data"));
        if (Helpers.isEmpty(userId) || primData == null) {
            return null;
        }

        long timeStamp = primData.getLong(Helpers.staticString("t"));
        long counter = primData.getLong(Helpers.staticString("pid"));
        String key = primData.getString(Helpers.staticString("n"));
        GPrimitive value = primData.get(Helpers.staticString("v"));
        if (0L == timeStamp || key == null || value == null) {
            return null;
        }

        DataRow row = new DataRow(timeStamp, counter, key, value);
        UserMessageImpl message = null;
        if (_briroto != null) {
            // With an instance, the user must come from the cache; otherwise no message and no
            // event. A message also goes to the instance's own listeners, separately from the
            // event handle posts.
            GUserPrivate user = ((GUserManagerPrivate) _briroto.getUserManager()).extractFromCache(userId, true);
            if (user == null) {
                return null;
            }
            message = new UserMessageImpl(user, row);
            _briroto.eventsOccurred(_briroto, 65538, 4096, message);
        } else {
            // Without an instance, a bare user carrying only the id is built so the message can
            // still be reported.
            GUserPrivate user = new UserImpl();
            user.setId(userId);
            message = new UserMessageImpl(user, row);
        }

        return message;
    }

    private Long handleFlags(GPrimitive json) 
    {
        String strFlags = json.getString(Helpers.staticString("flags"));
        if (Helpers.isEmpty(strFlags)) {
            return null;
        }

        // Example: user,pois,history gives flags 1|2 = 3, and the POI sync runs at once.
        // card_types and pois set no bits, so pois alone returns null and posts no refresh event
        // even though the sync ran.
        int flags = 0;
        GVector<String> flagsArray = Helpers.split(strFlags, ",");
        int count = flagsArray.size();
        for (int index = 0; index < count; ++index) {
            String flag = flagsArray.elementAt(index);
            if (flag.equals("user")) {
                flags |= 1;
            } else if (flag.equals("history")) {
                flags |= 2;
            } else if (flag.equals("linked_accounts")) {
                flags |= 4;
            } else if (flag.equals("card_types")) {
                if (_briroto != null) {
                    GCardManagerPrivate cardManager = _briroto.getCardManagerPrivate();
                    if (cardManager != null) {
                        cardManager.handleCardTypesNotification();
                    }
                }
            } else if (flag.equals("pois")) {
                if (_briroto != null) {
                    GPoiManagerPrivate poiManager = _briroto.getPoiManagerPrivate();
                    if (poiManager != null) {
                        poiManager.syncWithServer();
                    }
                }
            }
        }

        if (flags == 0) {
            return null;
        }

        // Bits go through sync, which applies them now or stores them for later.
        sync(flags);

        return (long) flags;
    }

    private String handleEcho(GPrimitive json)
    {
        String packet = json.getString(Helpers.staticString("data"));
        if (Helpers.isEmpty(packet)) {
            return null;
        }

        // The echo request is sent only when started with echoing enabled, but the packet is
        // returned either way, so the event still fires.
        if (_briroto != null && _briroto.isStarted() && _briroto.isPushEchoingEbabled()) {
            _briroto.getServerPost().invokeEndpoint(new EchoRequest(_briroto, packet), true);
            _briroto.getTicketProtocol().refreshInvites();
        }

        return packet;
    }

    private GPrimitive handleFavorites(GPrimitive json) 
    {
        String favoritesVersion = json.getString(Helpers.staticString("favorites"));
        // Always returns json, so n_sync always posts. When not started, the version string is not
        // kept and pending bit 1 is stored instead.
        if (!Helpers.isEmpty(favoritesVersion)) {
            if (_briroto != null && _briroto.isStarted()) {
                ((GFavoritesManagerPrivate)_briroto.getFavoritesManager()).checkFavoritesVersion(favoritesVersion);
            } else {
                addPendingSyncFlags(1);
            }
        }
        return json;
    }

    private void handleConfig(GPrimitive json) 
    {
        if (_briroto == null) {
            return;
        }
        // With no instance nothing is requested, but handle still posts what 128.
        _briroto.getServerPost().invokeEndpoint(new ConfigRequest(_briroto), true);
    }

    private GPrimitive handleCardsFeed(GPrimitive json)
    {
        // json is returned with or without an instance, so n_cards_feed always posts.
        if (_briroto == null) {
            return json;
        }

        GCardManagerPrivate cardManager = _briroto.getCardManagerPrivate();
        if (cardManager != null) {
            cardManager.handleCardsFeedNotification(json);
        }

        return json;
    }

    private GPrimitive handleCard(GPrimitive json)
    {
        // As in handleCardsFeed, json is returned unchanged whether or not a card manager handled
        // it.
        if (_briroto == null) {
            return json;
        }

        GCardManagerPrivate cardManager = _briroto.getCardManagerPrivate();
        if (cardManager != null) {
            cardManager.handleCardNotification(json);
        }

        return json;
    }

    @Override
    public void sync(int flags)
    {
        // Applies now only when started and a forced refresh, an active instance or any active
        // history applies. Example: started but inactive with no forced refresh or active history,
        // the bits are stored until start or setActive(true).
        boolean immediate = ((_briroto != null) && _briroto.isStarted() &&
                             (_briroto.getConfigPrivate().shouldForceRefresh() ||
                              _briroto.isActive() ||
                              _briroto.getHistoryManager().anyActive(false)));
        if (immediate) {
            applySyncFlags(flags);
        } else {
            addPendingSyncFlags(flags);
        }
    }

    @Override
    public void skipSync(int flags)
    {
        // Clears only the given bits. Example: pending 7 with skipSync(2) leaves 5.
        int pendingFlags = (int) _preferences.getLong(_syncFlagsKey, 0);
        pendingFlags &= ~flags;
        _preferences.putLong(_syncFlagsKey, pendingFlags);
    }

    private int takePendingSyncFlags()
    {
        int flags = (int) _preferences.getLong(_syncFlagsKey, 0);
        _preferences.putLong(_syncFlagsKey, 0);
        return flags;
    }

    private void addPendingSyncFlags(int flags)
    {
        // OR-ing merges repeated requests for the same part into one bit.
        int pendingFlags = (int) _preferences.getLong(_syncFlagsKey, 0);
        pendingFlags |= flags;
        _preferences.putLong(_syncFlagsKey, pendingFlags);
    }

    /**
     * Needs a non-null _briroto whenever any of bits 1, 2 or 4 is set; other bits are ignored and
     * 0 does nothing.
     */
    private void applySyncFlags(int flags)
    {
        // User
        if ((flags & 1) != 0) {
            GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
            userManager.refreshUser( (GUserPrivate) userManager.getSelf() );
        }

        // History
        if ((flags & 2) != 0) {
            _briroto.getTicketProtocol().refreshInvites();
        }

        // Linked accounts
        if ((flags & 4) != 0) {
            _briroto.getLinkedAccountsManager().refresh();
        }
    }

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
    public void eventsOccurred(GBriroto source, int events, int what, Object extra)
    {
        // The caller's source is passed through unchanged, so events posted while stopped carry a
        // null source.
        _sink.eventsOccurred(source, events, what, extra);
    }

    @Override
    public boolean hasContext(long sourceId)
    {
        return _sink.hasContext(sourceId);
    }

    @Override
    public void associateContext(long sourceId, Object context)
    {
        _sink.associateContext(sourceId, context);
    }

    @Override
    public Object getContext(long sourceId)
    {
        return _sink.getContext(sourceId);
    }

    @Override
    public void clearContext(long sourceId)
    {
        _sink.clearContext(sourceId);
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
}
