/*
 * Keeps one card's event list and two fetch flags, and passes lifecycle calls, the card id and new
 * events on to its CardMessages. Events arrive through addEvents, which skips ids already held.
 * updateLatestSynced marks the newest event as the sync point, and clearEvents drops that mark
 * along with the list. stop ends the messages, clears the events and resets both fetch flags, so
 * an activity that is started again begins empty.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardMessages;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * A card's events, newest first, with the card's chat messages and the state of fetching more.
 */
class CardActivity implements GCardActivityPrivate
{
    public CardActivity()
    {
        _events = new GVector<GCardEvent>();
        _messages = new CardMessages();
    }

    public GArray<GCardEvent> getEvents()
    {
        return _events;
    }

    public GCardEvent getMostRecentEvent()
    {
        // Index 0 is the newest event because addEvents inserts at the front; the result is null
        // when the list is empty.
        return (_events.size() > 0) ? _events.elementAt(0) : null;
    }

    public GCardMessages getCardMessages()
    {
        return _messages;
    }

    public void start(GBrirotoPrivate briroto)
    {
        _messages.start(briroto);
    }

    public void stop()
    {
        _messages.stop();
        clearEvents();
        _fetching = false;
        _needToFetch = false;
    }

    public void setCardId(String cardId)
    {
        _messages.setCardId(cardId);
    }

    /**
     * Takes a batch ordered newest first, as fetched. Events already held are skipped, and the
     * new ones go in front, so the list stays newest first.
     */
    public void addEvents(GVector<GCardEvent> events)
    {
        // Walks the batch from its oldest end so that each insert at index 0 pushes earlier ones
        // back. For example, the batch [c, b, a] inserts a, then b, then c, giving c, b, a ahead
        // of the events already held.
        for (int i = events.size() - 1; i >= 0; --i)
        {
            GCardEvent event = events.elementAt(i);
            if (!contains(event.getId()))
            {
                _events.insertElementAt(event, 0);
            }
        }

        // The messages get the whole batch, including events this list skipped as already held.
        _messages.addEvents(events);
    }

    public void clearEvents()
    {
        _events.removeAllElements();
        // The sync mark points into the cleared list, so it is dropped as well.
        _latestSynced = null;
    }

    public void updateLatestSynced()
    {
        _latestSynced = getMostRecentEvent();
    }

    public GCardEvent getLatestSynched()
    {
        return _latestSynced;
    }

    public void setSynced(boolean synced)
    {
        // Only true is passed on; false changes nothing.
        if (synced)
        {
            _messages.notifySynced();
        }
    }

    public boolean isFetching()
    {
        return _fetching;
    }

    public void setFetching(boolean fetching)
    {
        _fetching = fetching;
    }

    public boolean needToFetch()
    {
        return _needToFetch;
    }

    public void setNeedToFetch(boolean needToFetch)
    {
        _needToFetch = needToFetch;
    }

    private boolean contains(String eventId)
    {
        // A linear scan by id, so each addEvents call costs about batch size times list size
        // comparisons.
        int count = _events.size();
        for (int i = 0; i < count; ++i)
        {
            if (Helpers.safeEquals(eventId, _events.elementAt(i).getId()))
            {
                return true;
            }
        }
        return false;
    }

    private GVector<GCardEvent> _events;
    private GCardMessagesPrivate _messages;
    private GCardEvent _latestSynced;
    private boolean _fetching = false;
    private boolean _needToFetch = false;
}
