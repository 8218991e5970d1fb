/*
 * Engine-side message list of one card: start, stop and setCardId bind it, addEvents feeds it, and
 * it is notified when syncing ends, when a message's status changes or when message data is
 * updated.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardMessages;
import com.briroto.android.hal.GVector;

/**
 * The engine's side of a card's chat messages.
 */
interface GCardMessagesPrivate extends GCardMessages
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setCardId(String cardId);
    void addEvents(GVector<GCardEvent> events);
    void notifySynced();
    void notifyMessageStatus(String messageId, String status);
    void notifyMessageDataUpdated();
}
