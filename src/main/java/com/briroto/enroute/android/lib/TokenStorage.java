/*
 * Keeps all tokens in one stored object keyed by base url, and every method reads that whole
 * object first. saveToken and removeToken change one entry and write the whole object back.
 * loadToken rebuilds a StoredToken from an entry and drops it when the entry is missing, has no
 * token or is near expiry.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;

/**
 * Keeps the access token of each server (by base url) in persistent storage, with its expiry time
 * and the authentication mode it was obtained with.
 */
class TokenStorage {
    /**
     * A token must stay valid at least this long to be taken or kept (ms).
     */
    private static final long MIN_VALIDITY = 60 * 1000L;

    public TokenStorage(GContextHolder contextHolder) {
        _storage = CoreFactory.createStorage(contextHolder.getContext(), StringLookup.str("enroute_tokens"));
    }

    public boolean isExpireTimeValid(long expireTime) {
        // The margin is strict. With the clock at 1,000,000, an expiry of 1,060,000 leaves exactly
        // 60,000 and fails, while 1,060,001 passes.
        return expireTime - Concurrent.getTime() > MIN_VALIDITY;
    }

    public boolean hasToken(String baseUrl) {
        // An expired or nearly expired token counts as absent here, even though its entry stays in
        // storage.
        return null != loadToken(baseUrl);
    }

    /**
     * @return the stored token, or null when there is none or it has expired
     */
    public GStoredToken loadToken(String baseUrl) {
        GPrimitive entry = load().get(baseUrl);
        if (null == entry) {
            return null;
        }
        StoredToken token = new StoredToken(entry.getString(StringLookup.str("token")),
                entry.getLong(StringLookup.str("expire_time")), (int)entry.getLong(StringLookup.str("auth_mode")));
        // The expiry has no getter on the interface, so it is read straight from the nested
        // class's field.
        if (null == token.getToken() || !isExpireTimeValid(token._expireTime)) {
            return null;
        }
        return token;
    }

    public void saveToken(String baseUrl, String token, long expireTime, int authMode) {
        GPrimitive entry = CoreFactory.createPrimitive(2);
        entry.put(StringLookup.str("token"), token);
        entry.put(StringLookup.str("expire_time"), expireTime);
        // The int mode is stored as a long and narrowed back to int when it is loaded.
        entry.put(StringLookup.str("auth_mode"), (long)authMode);
        GPrimitive all = load();
        // Putting under an existing base url replaces that server's entry, so each server holds at
        // most one token.
        all.put(baseUrl, entry);
        _storage.save(all);
    }

    public void removeToken(String baseUrl) {
        GPrimitive all = load();
        all.remove(baseUrl);
        _storage.save(all);
    }

    private GPrimitive load() {
        GPrimitive all = _storage.load();
        // If nothing is stored, or what is stored is not an object, a new empty object is used,
        // and the next save writes over the old content.
        return (null != all && all.isObject()) ? all : CoreFactory.createPrimitive(2);
    }

    private static class StoredToken implements GStoredToken {
        StoredToken(String token, long expireTime, int authMode) {
            _token = token;
            _expireTime = expireTime;
            _authMode = authMode;
        }

        @Override
        public String getToken() {
            return _token;
        }

        @Override
        public int getAuthenticationMode() {
            return _authMode;
        }

        private final String _token;
        private final long _expireTime;
        private final int _authMode;
    }

    private GStorageUnit _storage;
}
