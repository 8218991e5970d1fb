package com.briroto.enroute.android.api;

import com.briroto.android.api.GCardMessages;
import com.briroto.android.core.GArray;
import com.briroto.android.toolbox.listener.GSource;

/**
 * Lists pickups, either unassigned, owned or all of them, and finds one by id. It claims, unclaims
 * and completes pickups, changes a pickup's phase, and refreshes the lists.
 */
public interface GPickupManager extends GSource
{
GArray<GPickup> getUnassignedPickups();
GArray<GPickup> getMyPickups();
GArray<GPickup> getPickups();
GCardMessages getCardMessagesForPickup(GPickup pickup);

GPickup findPickupById(String id);

/**
 * Claim, unclaim and complete each report their result as a boolean.
 */
boolean claimPickup(GPickup pickup);
boolean unclaimPickup(GPickup pickup);
boolean completePickup(GPickup pickup);

boolean setPickupPhase(GPickup pickup, String phase);

void refresh();
}
