/*
 * Pairs an image URL with its drawable, a load state and an event sink. load() hands the image
 * itself to the attached GImageCache, and setState and setDrawable are the public setters for
 * recording a result. setDrawable also stores the drawable in that cache under the URL, and
 * unload() frees it for a later reload. Listener and context calls all delegate to a CommonSink
 * named "Image", which reports this object as the event source.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * An image known by its URL, such as a user's avatar or an application's icon. States: 0 not
 * loaded, 1 loading, 2 loaded, 3 failed. Loading goes through the attached image cache; every
 * change of the loaded drawable is announced as event (7, 1) by whoever makes it.
 */
class AvatarImage implements GImagePrivate
{
    public AvatarImage()
    {
        this(null, null);
    }

    /**
     * An image made with a drawable starts out loaded.
     */
    public AvatarImage(String url, GDrawablePrivate drawable)
    {
        _url = url;
        _drawable = drawable;
        // For example, new AvatarImage("u", null) starts in state 0, so load() will fetch it,
        // while passing a drawable gives state 2.
        _state = (null != drawable) ? 2 : 0;
        _sink = new CommonSink(Helpers.staticString("Image"));
    }

    public String getUrl()
    {
        return _url;
    }

    public void setUrl(String url)
    {
        // Changing the URL does not reset the state or the drawable, so a loaded image keeps its
        // old drawable until unload.
        _url = url;
    }

    public String getHashCode()
    {
        return _hashCode;
    }

    public void setHashCode(String hashCode)
    {
        _hashCode = hashCode;
    }

    public int getState()
    {
        return _state;
    }

    public void setState(int state)
    {
        _state = state;
    }

    public GDrawable getDrawable()
    {
        return _drawable;
    }

    /**
     * The drawable is also put in the attached cache under the current URL.
     */
    public void setDrawable(GDrawablePrivate drawable)
    {
        _drawable = drawable;
        if (null != _cache)
        {
            // The cache key is the URL at the time of this call, so set the URL before the
            // drawable.
            _cache.cacheDrawable(_url, drawable);
        }
    }

    public void attachCache(GImageCache cache)
    {
        _cache = cache;
    }

    /**
     * Starts loading unless the image is loading or loaded already. Without a cache, or without
     * a URL, nothing happens and false is returned.
     */
    public boolean load()
    {
        // States 1 and 2 return true at once. State 3, failed, goes on to try again.
        if ((1 == _state) || (2 == _state))
        {
            return true;
        }
        if ((null == _cache) || Helpers.isEmpty(_url))
        {
            return false;
        }
        // load() does not set state 1 itself. Until the cache changes the state, another load()
        // hands the image to the cache again.
        _cache.loadImage(Helpers.<GImagePrivate>wrapThis(this));
        return true;
    }

    /**
     * Drops the drawable; a loaded image goes back to state 0 so the next load fetches it again.
     */
    public void unload()
    {
        _drawable = null;
        // States 1 and 3 are kept, so an in-flight or failed load is not reset.
        if (2 == _state)
        {
            _state = 0;
        }
    }

    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
    {
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, events, extra);
    }

    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    public void associateContext(long key, Object value)
    {
        _sink.associateContext(key, value);
    }

    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    private String _url;
    /**
     * Only stored and returned; nothing here computes it.
     */
    private String _hashCode;
    private int _state;
    private GDrawablePrivate _drawable;
    /**
     * Null until attachCache. Without it, load() returns false and setDrawable stores the drawable
     * only locally.
     */
    private GImageCache _cache;
    private CommonSink _sink;
}
