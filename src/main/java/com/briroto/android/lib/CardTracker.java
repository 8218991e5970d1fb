/*
 * Reference-counts the trackers of each card in a RefCounter keyed by the card. start must come
 * before tracking, since startTracking uses the stored instance to sync activity. stop clears
 * every count and forgets the instance.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCard;

import java.util.Enumeration;

/**
 * Counts who tracks which card. The first tracker of an active card brings its activity up to
 * date.
 */
class CardTracker
{
    public CardTracker()
    {
        _tracking = new RefCounter<GCard>();
    }

    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    public void stop()
    {
        _tracking.clear();
        _briroto = null;
    }

    public int startTracking(GCard card)
    {
        // Example: the first tracker gets 1 and, for a card in state 16, triggers one CardSync
        // refresh; a second tracker gets 2 and triggers nothing.
        int count = _tracking.increment(card);
        // Only an active card has an activity on the server.
        if ((1 == count) && (16 == card.getState()))
        {
            new CardSync(_briroto, (GCardPrivate)card).refresh(CardSync.FLAG_APPLY_SYNC);
        }
        return count;
    }

    /**
     * Returns -1 for a card that is not tracked.
     */
    public int stopTracking(GCard card)
    {
        return _tracking.decrement(card);
    }

    public int getNumTrackers(GCard card)
    {
        return _tracking.count(card);
    }

    public Enumeration<GCard> getTracking()
    {
        return _tracking.keys();
    }

    /**
     * A tracked card counts as active in state 16 with an id.
     */
    public boolean anyActiveTracked()
    {
        Enumeration<GCard> cards = _tracking.keys();
        while (cards.hasMoreElements())
        {
            GCard card = cards.nextElement();
            // Both checks must pass, so a card in state 16 whose id is null does not count.
            if ((16 == card.getState()) && (null != card.getId()))
            {
                return true;
            }
        }
        return false;
    }

    private GBrirotoPrivate _briroto;
    private RefCounter<GCard> _tracking;
}
