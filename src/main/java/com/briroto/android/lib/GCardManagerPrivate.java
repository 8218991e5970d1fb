/*
 * Engine-side card manager: start, stop and setActive bind it to an instance, addCard and
 * removeCard change its card list, and setSynced records a sync outcome. decodeInvite resolves an
 * invite code for an event sink; the handle methods react to server notifications for the feed,
 * one card or the card types.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardManager;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GPrimitive;

/**
 * The engine's side of the card manager: attachment, the card list and server notifications.
 */
interface GCardManagerPrivate extends GCardManager
{
    GBrirotoPrivate getBriroto();
    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);
    boolean isStarted();
    void setSynced(boolean success);
    boolean addCard(GCardPrivate card);
    boolean removeCard(GCardPrivate card);
    void decodeInvite(GEventSink listener, String inviteCode, int mask, GInvite invite);
    void handleCardsFeedNotification(GPrimitive details);
    void handleCardNotification(GPrimitive details);
    void handleCardTypesNotification();
    void saveCardTypes(GPrimitive primitive);
}
