/*
 * Reacts to a cards feed notification by starting a full card list sync. When the notification
 * body names a known card, it also starts an activity refresh of that card. Neither request waits
 * for the other.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Handles a cards feed notification: the card list is synced, and the activity of the card that
 * the notification names (body.card_id), if known, is fetched.
 */
class CardsFeedTask
{
    public CardsFeedTask(GBrirotoPrivate briroto, GPrimitive details)
    {
        _briroto = briroto;
        _details = details;
    }

    public void start()
    {
        new CardsSyncTask(_briroto).start();

        GPrimitive body = _details.get(Helpers.staticString("body"));
        // A notification without a body still triggers the list sync above.
        if (null == body)
        {
            return;
        }
        GCardPrivate card = (GCardPrivate)_briroto.getCardManagerPrivate().findCardByCardId(body.getString(Helpers.staticString("card_id")));
        if (null != card)
        {
            new CardSync(_briroto, card).refresh(CardSync.FLAG_APPLY_SYNC);
        }
    }

    private GBrirotoPrivate _briroto;
    private GPrimitive _details;
}
