/*
 * Tracks the current wifi SSID and switches registered service providers on or off to match it.
 * AndroidWifiProvider reads the SSID from the platform's wifi service and reports it through
 * networkChanged, which ignores repeats and then visits every provider. The manager must be
 * started before any read can take effect, and stop deactivates every provider before releasing
 * the context. Pulling is a self-reposting runnable on the handler given at start.
 */
package com.briroto.android.lib;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.briroto.android.core.GHandler;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * The network is read on start, whenever the instance becomes active, on every pull, and when
 * Android reports a connectivity change. A
 * service is activated while its SSID is the current one and deactivated otherwise; services
 * ignore repeated calls of either.
 */
class WifiManagerImpl implements GWifiManager
{
    public WifiManagerImpl()
    {
        _providers = new GVector<ServiceProvider>();
        _wifiProvider = new AndroidWifiProvider(Helpers.wrapThis(this));
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // Context and handler are set before the first read, since getSSID returns null without a
        // context and pulling needs the handler.
        _wifiProvider.start(briroto.getContextHolder().getContext(), briroto.getHandler());
        // Providers added before start are first updated here, but only if the SSID read differs
        // from the last one; a null SSID at start leaves them untouched.
        _wifiProvider.read();
    }

    @Override
    public void stop()
    {
        // Pulling is cancelled while the handler is still set; after the provider's stop the
        // handler is null and nothing could be cancelled.
        _wifiProvider.enablePulling(false, 0);
        // Clearing the SSID before updateProviders makes every provider deactivate.
        _ssid = null;
        updateProviders();
        _wifiProvider.stop();
        // Cleared last, so readNetwork and add do nothing until the next start.
        _briroto = null;
    }

    @Override
    public void setActive(boolean active)
    {
        // Becoming inactive does nothing; services stay as they are until the network changes or
        // stop runs.
        if (active)
        {
            readNetwork();
        }
    }

    @Override
    public void readNetwork()
    {
        if (null != _briroto)
        {
            _wifiProvider.read();
        }
    }

    @Override
    public void add(ServiceProvider provider)
    {
        // A repeated add is ignored, so a provider is never visited twice per update.
        if (_providers.contains(provider))
        {
            return;
        }
        _providers.addElement(provider);
        if (null != _briroto)
        {
            updateProvider(provider);
        }
    }

    @Override
    public WifiProvider getWifiProvider()
    {
        return _wifiProvider;
    }

    private void networkChanged(String ssid)
    {
        // Two nulls count as equal, so pulls while off wifi do not re-deactivate providers each
        // period.
        if (Helpers.safeEquals(ssid, _ssid))
        {
            return;
        }
        Debug.log(2, "[WifiManager] Network: " + Helpers.safeStr(ssid));
        _ssid = ssid;
        updateProviders();
    }

    private void updateProviders()
    {
        for (int i = 0, count = _providers.size(); i < count; ++i)
        {
            updateProvider(_providers.elementAt(i));
        }
    }

    private void updateProvider(ServiceProvider provider)
    {
        // A null SSID never matches, so off wifi or after stop every provider is deactivated.
        if ((null != _ssid) && (null != _briroto) && _ssid.equals(provider.getSSID()))
        {
            provider.activate(_briroto);
        }
        else
        {
            provider.deactivate();
        }
    }

    /**
     * Android reports the SSID in quotes, and "<unknown ssid>" when not on wifi.
     */
    private static class AndroidWifiProvider implements WifiProvider, Runnable
    {
        public AndroidWifiProvider(WifiManagerImpl manager)
        {
            _manager = manager;
        }

        public void start(Context context, GHandler handler)
        {
            _context = context;
            _handler = handler;
        }

        public void stop()
        {
            _context = null;
            _handler = null;
        }

        public String getSSID()
        {
            if (null == _context)
            {
                return null;
            }
            try
            {
                WifiManager wifi = (WifiManager)_context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = (null != wifi) ? wifi.getConnectionInfo() : null;
                String ssid = (null != info) ? info.getSSID() : null;
                // The platform's placeholder for an unknown network is mapped to null, the same as
                // no connection.
                if ((null == ssid) || ssid.equals(WifiManager.UNKNOWN_SSID))
                {
                    return null;
                }
                // For example "\"Home\"" becomes Home; an SSID without surrounding quotes is
                // returned unchanged.
                if ((ssid.length() >= 2) && ssid.startsWith("\"") && ssid.endsWith("\""))
                {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                return ssid;
            }
            catch (SecurityException e)
            {
                // the app does not hold ACCESS_WIFI_STATE
                return null;
            }
        }

        @Override
        public void enablePulling(boolean enable, int period)
        {
            // Any pending run is cancelled first, so repeated calls never leave two reposting
            // runnables.
            if (null != _handler)
            {
                _handler.cancel(this);
            }
            // A period of 0 also disables pulling even when enable is true.
            _period = enable ? period : 0;
            if ((_period > 0) && (null != _handler))
            {
                _handler.postDelayed(this, _period);
            }
        }

        public void read()
        {
            _manager.networkChanged(getSSID());
        }

        @Override
        public void run()
        {
            // Guards against a run that was already queued when pulling was disabled or the
            // provider stopped.
            if ((0 == _period) || (null == _handler))
            {
                return;
            }
            // The next run is scheduled before reading, so the period counts from the start of
            // this run.
            _handler.postDelayed(this, _period);
            read();
        }

        private WifiManagerImpl _manager;
        private Context _context;
        private GHandler _handler;
        private int _period;
    }

    private GBrirotoPrivate _briroto;
    private GVector<ServiceProvider> _providers;
    private AndroidWifiProvider _wifiProvider;
    private String _ssid;
}
