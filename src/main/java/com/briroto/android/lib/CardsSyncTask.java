/*
 * Reconciles the card manager with the server's card list. start posts a CardsEndpoint, and
 * SyncCallback sends the reply to one of two methods. onCardsReceived matches cards by id, creates
 * or updates them and then prunes. onCardsFailed only records that the sync failed.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Fetches the list of the user's cards. Unknown cards are added in state 16, known ones updated,
 * and cards in state 16 that the server no longer lists are removed. The card manager is then
 * marked synced, or its sync marked failed.
 */
class CardsSyncTask
{
    public CardsSyncTask(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    public void start()
    {
        CardsEndpoint endpoint = new CardsEndpoint(new SyncCallback(Helpers.wrapThis(this)));
        _briroto.getServerPost().invokeEndpoint(endpoint, true, true);
    }

    private void onCardsReceived(GPrimitive response)
    {
        GCardManagerPrivate manager = _briroto.getCardManagerPrivate();
        GVector<GCard> seen = new GVector<GCard>();
        int count = response.size();
        for (int i = 0; i < count; ++i)
        {
            GPrimitive item = response.get(i);
            GCardPrivate card = (GCardPrivate)manager.findCardByCardId(item.getString(Helpers.staticString("id")));
            if (null == card)
            {
                card = LibFactory.createCard();
                CardDataParser.parseCard(card, item);
                // A card the server lists is set to state 16 directly, the state a joined card
                // reaches in CardJoinTask.
                card.setState(16);
                manager.addCard(card);
            }
            else
            {
                CardDataParser.parseCard(card, item);
            }
            // Every listed card goes into seen, so the prune below only removes cards the server
            // left out.
            seen.addElement(card);
        }

        // Cards still being created or joined are not listed yet and stay.
        GArray<GCard> cards = manager.getCards();
        for (int i = cards.length() - 1; i >= 0; --i)
        {
            GCard card = cards.at(i);
            // Example: a card in state 8 during a join, or a state 16 card with no id yet, is kept
            // even though the reply omits it. Only a state 16 card with an id is removed.
            if ((16 == card.getState()) && !Helpers.isEmpty(card.getId()) && !seen.contains(card))
            {
                manager.removeCard((GCardPrivate)card);
            }
        }

        manager.setSynced(true);
    }

    private void onCardsFailed()
    {
        _briroto.getCardManagerPrivate().setSynced(false);
    }

    private GBrirotoPrivate _briroto;

    private static class SyncCallback extends CardCallback<CardsSyncTask>
    {
        public SyncCallback(CardsSyncTask task)
        {
            bind(task);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive response)
        {
            task.onCardsReceived(response);
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String error)
        {
            task.onCardsFailed();
        }
    }
}
