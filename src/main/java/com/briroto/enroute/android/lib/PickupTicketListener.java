/*
 * Registers with the SDK on construction and unregisters in stop, which also drops both managers.
 * pickupsLoaded walks the pickup list once, and eventsOccurred handles tickets that arrive later;
 * both end in attach. A pickup is handled only while its customer ticket is still null, so a
 * ticket already set is never replaced.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GPickup;

/**
 * Finds each pickup's customer ticket, the ticket behind the pickup's invite code. A ticket the
 * SDK already holds is attached at once; otherwise the invite is opened and the ticket attached when
 * it arrives. The pickup manager then tells its listeners that the ticket is available.
 */
class PickupTicketListener implements GEventListener {
    public PickupTicketListener(GEnRouteManagerPrivate enRouteManager) {
        _enRouteManager = enRouteManager;
        _pickupManager = (GPickupManagerPrivate)enRouteManager.getPickupManager();
        // Registration comes last, after both fields are set, so an event that arrives at once
        // finds the pickup manager ready.
        _enRouteManager.getBriroto().addListener(Helpers.wrapThis(this));
    }

    public void stop() {
        _enRouteManager.getBriroto().removeListener(Helpers.wrapThis(this));
        // Clearing the pickup manager is what makes eventsOccurred ignore events that still come
        // in after stop.
        _enRouteManager = null;
        _pickupManager = null;
    }

    /**
     * Called once the pickup list is loaded.
     */
    public void pickupsLoaded() {
        GBriroto briroto = _enRouteManager.getBriroto();
        for (GPickup pickup : _pickupManager.getPickups()) {
            String code = pickup.getInviteCode();
            // An empty code gives nothing to look up, and a pickup that already has a ticket is
            // left alone.
            if (Helpers.isEmpty(code) || null != pickup.getCustomerTicket()) {
                continue;
            }
            GTicket ticket = briroto.getUserManager().findTicketByInviteCode(code);
            if (null != ticket) {
                attach(pickup, ticket);
            } else {
                // Nothing is attached here; when the ticket comes, eventsOccurred matches it to
                // this pickup by its code.
                briroto.decodeInvite(code, 1);
            }
        }
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int eventType, int eventFlags, Object extra) {
        // A ticket received from the server: attach it to the pickups waiting for its code.
        if (1 != eventType || 0 == (eventFlags & 0x100000) || null == _pickupManager) {
            return;
        }
        // Only events of type 1 with the 0x100000 flag get this far, and for those the extra is
        // taken to be a user ticket.
        GTicket ticket = ((GUserTicket)extra).getTicket();
        for (GPickup pickup : _pickupManager.getPickups()) {
            // Several pickups that share one invite code all get the same ticket, and viewTicket
            // runs once for each of them.
            if (null == pickup.getCustomerTicket() && Helpers.safeEquals(pickup.getInviteCode(), ticket.getCode())) {
                briroto.viewTicket((GUserTicket)extra);
                attach(pickup, ticket);
            }
        }
    }

    private void attach(GPickup pickup, GTicket ticket) {
        ((GPickupPrivate)pickup).setCustomerTicket(ticket);
        // The ticket is set before listeners are told, so a listener that reads the pickup already
        // finds it.
        _pickupManager.spreadPickupTicketAvailable(pickup);
    }

    private GEnRouteManagerPrivate _enRouteManager;
    private GPickupManagerPrivate _pickupManager;
}
