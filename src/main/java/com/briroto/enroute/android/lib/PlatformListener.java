package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.hal.Helpers;

/**
 * Forwards platform, location manager and network manager events to the EnRoute manager and its
 * diagnostics collector. Events arrive only between start and stop.
 */
class PlatformListener implements GEventListener
{
    private GEnRouteManagerPrivate _enRouteManager;
    private GBriroto _briroto;


    /***************************************************************************
     *  Creation.
     **************************************************************************/

    public PlatformListener()
    {
    }

    public void start(GEnRouteManagerPrivate enRouteManager)
    {
        //  Cache pointer to EnRoute manager.
        _enRouteManager = enRouteManager;
        // Without a GBriroto instance nothing is registered, and stop does nothing.
        _briroto = enRouteManager.getBriroto();

        //  Make sure we are running.
        if (_briroto != null) {
            //  Listen for platform events.
            _briroto.addListener(Helpers.wrapThis(this));
            _briroto.getLocationManager().addListener(Helpers.wrapThis(this));
            _briroto.getNetworkManager().addListener(Helpers.wrapThis(this));
        }
    }

    public void stop()
    {
        // Removes the same three registrations that start added.
        if (_briroto != null) {
            //  Stop listening for platform events.
            _briroto.removeListener(Helpers.wrapThis(this));
            _briroto.getLocationManager().removeListener(Helpers.wrapThis(this));
            _briroto.getNetworkManager().removeListener(Helpers.wrapThis(this));
        }
    }



    /***************************************************************************
     *  GEventListener.
     **************************************************************************/

    /**
     *  Handle new platform event(s).
     *
     *  @param  briroto     GBriroto instance spawning event(s).
     *  @param  source      Source of event(s).
     *  @param  flags       Event flags.
     *  @param  instance    Instance.
     */
    public void eventsOccurred(GBriroto briroto, int source, int flags, Object instance)
    {
        // The bits are tested independently, so a single call may trigger both platformWasSynced
        // and platformLocationFix.
        if (1 == source) {
            //  Platform events.
            if ((flags & 0x20) != 0) {
                //  Alert upwards.
                _enRouteManager.platformWasSynced();
            }
            if ((flags & 0x100) != 0) {
                //  Alert upwards.
                _enRouteManager.platformLocationFix();
            }
        } else if (8 == source) {
            //  Has the location manager's state changed?
            if ((flags & 1) != 0) {
                //  Notify diagnostics collector.
                GDiagnosticsCollectorPrivate dc = (GDiagnosticsCollectorPrivate)_enRouteManager.getDiagnosticsCollector();
                // The diagnostics collector must implement GDiagnosticsCollectorPrivate for this
                // cast to succeed.
                dc.checkLocationState();
            }
        } else if (5 == source) {
            //  Has network push availability changed?
            if ((flags & 0x400) != 0) {
                //  Notify diagnostics collector.
                GDiagnosticsCollectorPrivate dc = (GDiagnosticsCollectorPrivate)_enRouteManager.getDiagnosticsCollector();
                dc.checkPushAvailability();
            }
        }
    }
}
