/*
 * Runs one create request for a card and sets the card's state from the outcome. The callback
 * holds the task and routes the reply to onCreated or onCreateFailed.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Creates a local card on the server. The card is in state 2 while the request runs and in state
 * 16 once created; a failed creation puts it back in state 1 and removes it from the manager.
 */
class CardCreateTask extends CardTask
{
    public CardCreateTask(GBrirotoPrivate briroto, GCardPrivate card)
    {
        _briroto = briroto;
        _card = card;
    }

    public void start()
    {
        // The state is set before the request is sent, so the card is in state 2 for the whole
        // time the request is pending.
        _card.setState(2);
        CardRequest request = new CardRequest(new CreateCallback(Helpers.wrapThis(this)), _card);
        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    /**
     * Entering state 16 starts the card's refresh, which also sends the invites queued so far.
     */
    private void onCreated(GPrimitive response)
    {
        // Parsing runs first, so the card has its server id and fields before its state changes to
        // 16.
        CardDataParser.parseCard(_card, response);
        _card.setState(16);
    }

    private void onCreateFailed()
    {
        _card.setState(1);
        cleanupCard();
    }

    private static class CreateCallback extends CardCallback<CardCreateTask>
    {
        public CreateCallback(CardCreateTask task)
        {
            bind(task);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive response)
        {
            // Only onFailure is overridden for errors, so a failure reaches onCreateFailed and not
            // CardCallback's onError.
            task.onCreated(response);
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String error)
        {
            task.onCreateFailed();
        }
    }
}
