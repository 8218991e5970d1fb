/*
 * Sends pairing-code claims to the server and reports pairing and code results to listeners
 * through a CommonSink. start must supply the briroto instance before claims can go out, and stop
 * drops all listeners and the instance. The four result callbacks each turn into an event of
 * category 17 with a distinct type value (1, 2, 4 or 8) and the result as its info. The listener
 * and context methods are delegated to the same sink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GServerError;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

public class PairingManager implements GPairingManagerPrivate
{
    @Override
    public boolean claimPairingCode(String code)
    {
        // Is briroto available?
        if ((null == _briroto) || (!_briroto.isStarted()))
        {
            return false;
        }

        // Try and pair
        _briroto.getServerPost().invokeEndpoint(new PairingConfirmRequest(Helpers.<PairingManager>wrapThis(this), code), true);
        return true;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    @Override
    public void stop()
    {
        // Listeners go first. After stop, _briroto is null, so any later callback passes null as
        // the briroto argument.
        eventSink.removeAllListeners();
        _briroto = null;
    }

    @Override
    public void pairingSucceeded(String accessToken)
    {
        // Success carries the access token as info. The failure events carry the server error
        // object instead.
        eventsOccurred(_briroto, 17, 1, accessToken);
    }

    @Override
    public void pairingFailed(GServerError error)
    {
        eventsOccurred(_briroto, 17, 2, error);
    }

    @Override
    public void getCodeSucceeded(String code)
    {
        eventsOccurred(_briroto, 17, 4, code);
    }

    @Override
    public void getCodeFailed(GServerError error)
    {
        eventsOccurred(_briroto, 17, 8, error);
    }

    //
    // GEventSink
    //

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
    public boolean hasContext(long key)
    {
        return eventSink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object val)
    {
        eventSink.associateContext(key, val);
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
    public void eventsOccurred(GBriroto briroto, int category, int type, Object info)
    {
        // The sink is given this manager, wrapped, as the event source, so listeners see the
        // manager rather than the inner CommonSink.
        eventSink.eventsOccurred(Helpers.<GEventSink>wrapThis(this), briroto, category, type, info);
    }

    //
    // Private Members
    //

    private CommonSink eventSink = new CommonSink(Helpers.staticString("PairingManager"));

    private GBrirotoPrivate _briroto;
}
