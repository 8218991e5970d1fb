/*
 * Keeps the user's favorites in memory and in a file store, and fetches them from the server when
 * needed. load reads the stored copy before start. start fetches when nothing was stored, and
 * checkFavoritesVersion fetches when the server's version differs. updateFavorites stores new data
 * in memory and on disk. Fetching needs a started instance, so calls before start or after stop do
 * nothing.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.Helpers;

/**
 * The favorites are stored as {version, time, data}. A version the server announces that differs
 * from the stored one fetches the favorites again, as does starting without a stored copy.
 */
class FavoritesManagerImpl implements GFavoritesManagerPrivate
{
    public static void deleteStoredFavorites(GDirectory directory, String prefix)
    {
        // Builds the name from the prefix and favorites, the same pair that load gives the store.
        directory.deleteFile(FileStorageUnit.buildFileName(prefix, Helpers.staticString("favorites")));
    }

    public FavoritesManagerImpl()
    {
        _store = new FileStorageUnit();
        // Stays -1 until a time is loaded or set.
        _time = -1;
    }

    @Override
    public void load(GContextHolder contextHolder, String prefix)
    {
        _store.start(contextHolder, prefix, null, Helpers.staticString("favorites"));
        GPrimitive saved = _store.load();
        if (null != saved)
        {
            _data = saved.get(Helpers.staticString("data"));
            _version = saved.getString(Helpers.staticString("version"));
            _time = saved.getLong(Helpers.staticString("time"));
        }
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // A stored version, however old its time, skips the fetch here; a changed version is
        // caught later by checkFavoritesVersion.
        if (null == _version)
        {
            fetch();
        }
    }

    @Override
    public void stop()
    {
        _briroto = null;
    }

    @Override
    public void checkFavoritesVersion(String version)
    {
        if (!Helpers.safeEquals(version, _version))
        {
            fetch();
        }
    }

    /**
     * A time of -1 stands for now.
     */
    @Override
    public void updateFavorites(GPrimitive data, String version, long time)
    {
        _data = data;
        _version = version;
        // Example: a time of -1 while started stores the instance's current time; after stop the
        // -1 itself is stored.
        _time = ((time < 0) && (null != _briroto)) ? _briroto.getTime() : time;
        save();
    }

    private void fetch()
    {
        // Without a running instance the fetch is dropped, not queued; start repeats it only when
        // no version is stored.
        if ((null == _briroto) || !_briroto.isStarted())
        {
            return;
        }
        _briroto.getServerPost().invokeEndpoint(new FavoritesEndpoint(_briroto), true);
    }

    private void save()
    {
        GPrimitive saved = new Primitive(2);
        if (null != _data)
        {
            saved.put(Helpers.staticString("data"), _data);
        }
        if (null != _version)
        {
            saved.put(Helpers.staticString("version"), _version);
        }
        // The time is always written, -1 included, while data and version are left out when null.
        saved.put(Helpers.staticString("time"), _time);
        _store.save(saved);
    }

    private GBrirotoPrivate _briroto;
    private FileStorageUnit _store;
    private GPrimitive _data;
    private String _version;
    private long _time;
}
