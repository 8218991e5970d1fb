/*
 * Lists and finds cards and card types, creates or joins cards, and counts the trackers per card.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * The cards of the local user and the card types the server offers.
 */
public interface GCardManager extends GEventSink
{
    GArray<GCard> getCards();
    GCardType findCardTypeById(String cardTypeId);
    GCardMember findCardMemberByTicketId(String ticketId, boolean checkSelfOnly);
    GArray<GCardType> getCardTypes();
    /**
     * Takes a card made by BrirotoFactory.createCard.
     */
    boolean createCard(GCard card);
    boolean joinCard(GCard card);
    GCard findCardByCardId(String id);
    boolean isSynced();
    /**
     * startTracking and stopTracking return an int, and getNumTrackers gives the count for one
     * card.
     */
    int startTracking(GCard card);
    int stopTracking(GCard card);
    int getNumTrackers(GCard card);
    java.util.Enumeration<GCard> getTracking();
    boolean anyActiveTracked();
}
