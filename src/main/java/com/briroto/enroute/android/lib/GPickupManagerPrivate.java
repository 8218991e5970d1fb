/*
 * Extends the public GPickupManager with operations for this package. It declares a start/stop
 * lifecycle with an isStarted query, handlers for phase-update and assignment notifications keyed
 * by pickup id, builders of notification text, a refresh by id, a phase setter with an arrival
 * flag, and methods that spread card-message and ticket events.
 */
package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GPickup;
import com.briroto.enroute.android.api.GPickupManager;

public interface GPickupManagerPrivate extends GPickupManager  {
    String getMessageForPhaseNotification(String pickupId, String phase);
    String getMessageForTriggerNotification(String pickupId, String message);
    boolean isStarted();
    boolean onPhaseUpdateNotification(String pickupId, String phase);
    void onPickupAssignedNotification(String pickupId);
    void refreshPickup(String pickupId);
    boolean setPickupPhaseExtended(GPickup pickup, String updatedPhase, boolean arrival);
    void spreadPickupCardMessageStatusEvent(String messageId, String pickupId);
    void spreadPickupCardMessagesChanged(GPickup pickup);
    void spreadPickupTicketAvailable(GPickup pickup);
    boolean start();
    void stop();
}
