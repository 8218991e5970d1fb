/*
 * Tracks whether the battery is ok and holds a wake lock while location is shared. start()
 * registers a receiver for battery-changed broadcasts that calls updateStatus. updateStatus
 * rereads level and plug state and, only when the ok state flips, fires an event and starts or
 * stops location through the location manager. setKeepAwake refreshes the status and then acquires
 * or releases a single partial wake lock, and stop() releases it, unregisters and detaches.
 * Listener and context calls delegate to a CommonSink named "Battery".
 */
package com.briroto.android.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * The battery is ok while the device is plugged in or has more than LOW_LEVEL percent left; the
 * battery is read again on each battery broadcast. While the user shares a location and the battery
 * is ok, a partial wake lock keeps the device awake.
 */
class BatteryManagerImpl implements GBatteryManagerPrivate
{
    /**
     * Percent threshold: unplugged at exactly 15 is not ok, while 16 is.
     */
    private static final int LOW_LEVEL = 15;

    public BatteryManagerImpl()
    {
        _sink = new CommonSink(Helpers.staticString("Battery"));
        _provider = new AndroidBatteryProvider();
        // Starts ok, so the first updateStatus fires an event only if the battery is already low.
        _batteryOk = true;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        _context = briroto.getContextHolder().getContext();
        _receiver = new BatteryReceiver(this);
        // ACTION_BATTERY_CHANGED is sticky, so the receiver is soon handed the current state after
        // registering.
        _context.registerReceiver(_receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Reads at once as well, so the ok state is current before start returns.
        updateStatus();
    }

    @Override
    public void stop()
    {
        // Released first, so no wake lock outlives the manager.
        releaseWakeLock();
        // Needs a prior start(); with a null context the call throws.
        _context.unregisterReceiver(_receiver);
        _receiver = null;
        _sink.removeAllListeners();
        _briroto = null;
        _context = null;
    }

    /**
     * Reads the battery; a change of its ok state fires event (6, 1) and starts or stops the
     * location, which runs only while the battery is ok.
     */
    @Override
    public void updateStatus()
    {
        if (null == _context)
        {
            // Before start or after stop the call does nothing, which also covers a broadcast
            // arriving late.
            return;
        }
        _provider.read(_context);
        // For example, level 10 unplugged is not ok, level 10 plugged is ok, and level 50
        // unplugged is ok.
        boolean ok = _provider.isPlugged() || (_provider.getLevel() > LOW_LEVEL);
        if (ok != _batteryOk)
        {
            _batteryOk = ok;
            eventsOccurred(_briroto, 6, 1, null);
            _briroto.getLocationManagerPrivate().startStopLocation(_briroto.isSharing());
        }
    }

    @Override
    public boolean isBatteryOk()
    {
        return _batteryOk;
    }

    @Override
    public void setKeepAwake()
    {
        if (null == _briroto)
        {
            return;
        }
        // Refreshes first so the decision uses the current battery; the refresh may itself start
        // or stop location.
        updateStatus();
        // Both conditions must hold, so a low battery releases the lock even while sharing.
        if (_batteryOk && _briroto.isSharing())
        {
            acquireWakeLock();
        }
        else
        {
            releaseWakeLock();
        }
    }

    /**
     * Logs "battery" with the level and whether the device is plugged in, for the ticket or, with
     * none, for the instance.
     */
    @Override
    public void logBatteryEvent(GTicket ticket)
    {
        if (null == _briroto)
        {
            return;
        }
        GPrimitive data = new Primitive(2);
        // Level and plug state are those of the last read; no new read happens here.
        data.put(Helpers.staticString("level"), (long)_provider.getLevel());
        data.put(Helpers.staticString("plugged"), _provider.isPlugged());
        if (null != ticket)
        {
            _briroto.getDiagnosticsManager().logEvent(ticket, Helpers.staticString("battery"), data);
        }
        else
        {
            _briroto.getDiagnosticsManager().logEvent(Helpers.staticString("battery"), data);
        }
    }

    @Override
    public BatteryProvider getProvider()
    {
        return _provider;
    }

    private void acquireWakeLock()
    {
        // Only one lock is kept, so repeat calls do not stack acquisitions that a single release
        // could not undo.
        if (null != _wakeLock)
        {
            return;
        }
        try
        {
            PowerManager power = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
            _wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "briroto:share");
            // Acquired without a timeout, so it is held until releaseWakeLock runs.
            _wakeLock.acquire();
        }
        catch (SecurityException e)
        {
            // the app does not hold WAKE_LOCK
            _wakeLock = null;
        }
    }

    private void releaseWakeLock()
    {
        if (null != _wakeLock)
        {
            _wakeLock.release();
            _wakeLock = null;
        }
    }

    /*
     * GEventSink
     */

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
    public void eventsOccurred(GBriroto briroto, int type, int code, Object target)
    {
        // Events name this manager as their source.
        _sink.eventsOccurred(Helpers.<GEventSink>wrapThis(this), briroto, type, code, target);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object value)
    {
        _sink.associateContext(key, value);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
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

    /**
     * Reads the sticky battery broadcast; until the first read the battery counts as full and
     * unplugged.
     */
    private static class AndroidBatteryProvider implements BatteryProvider
    {
        public AndroidBatteryProvider()
        {
            _level = 100;
        }

        public void read(Context context)
        {
            // A null receiver only returns the current sticky intent and registers nothing.
            Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // A null intent keeps the previous values.
            if (null == status)
            {
                return;
            }
            int level = status.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
            int scale = status.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
            // Missing extras keep the previous level. For example, level 45 with scale 50 gives
            // 90, and integer division truncates.
            if ((level >= 0) && (scale > 0))
            {
                _level = (level * 100) / scale;
            }
            // Any nonzero plug type counts as plugged.
            _plugged = (0 != status.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0));
        }

        @Override
        public boolean isPlugged()
        {
            return _plugged;
        }

        public int getLevel()
        {
            return _level;
        }

        private boolean _plugged;
        private int _level;
    }

    private static class BatteryReceiver extends BroadcastReceiver
    {
        public BatteryReceiver(BatteryManagerImpl manager)
        {
            _manager = manager;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The intent is not read here; updateStatus rereads the sticky broadcast itself.
            _manager.updateStatus();
        }

        private BatteryManagerImpl _manager;
    }

    private GBrirotoPrivate _briroto;
    private Context _context;
    private BatteryReceiver _receiver;
    private CommonSink _sink;
    private AndroidBatteryProvider _provider;
    private boolean _batteryOk;
    /**
     * Null whenever no lock is held, including after a SecurityException while acquiring.
     */
    private PowerManager.WakeLock _wakeLock;
}
