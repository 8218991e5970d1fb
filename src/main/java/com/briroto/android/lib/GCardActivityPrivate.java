/*
 * Engine-side card activity: start, stop and setCardId bind it to an instance and a card,
 * addEvents accumulates events, and clearEvents drops them. isFetching and needToFetch record
 * whether a fetch runs and whether another is wanted, and updateLatestSynced marks the newest
 * synced event.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardActivity;
import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardMessages;
import com.briroto.android.hal.GVector;

/**
 * The engine's side of a card's activity: the stored events and the state of fetching them.
 */
interface GCardActivityPrivate extends GCardActivity
{
    GCardEvent getMostRecentEvent();
    GCardMessages getCardMessages();
    void start(GBrirotoPrivate briroto);
    void stop();
    void setCardId(String cardId);
    void addEvents(GVector<GCardEvent> events);
    void clearEvents();
    void updateLatestSynced();
    GCardEvent getLatestSynched();
    void setSynced(boolean synced);
    boolean isFetching();
    void setFetching(boolean fetching);
    boolean needToFetch();
    void setNeedToFetch(boolean needToFetch);
}
