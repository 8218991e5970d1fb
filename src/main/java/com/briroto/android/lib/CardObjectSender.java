/*
 * Sends one card object to the server and settles its local state from the reply. start issues a
 * CardObjectPostRequest whose callback is bound to this sender. On success, the reply is parsed
 * into the same object and a card event is fired. An "invalid_access" error goes to the shared
 * invalid-access handling, and any other error removes the object from the card locally.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardObjectSender extends CardTask
{
    public CardObjectSender(GBrirotoPrivate briroto, GCardPrivate card, GCardObjectPrivate object)
    {
        _briroto = briroto;
        _card = card;
        _cardObject = object;
    }

    ////////////////////////////////////////////////////////////////////////////
    // behavior
    ////////////////////////////////////////////////////////////////////////////

    public void start()
    {
        // issue the request
        CardObjectPostRequest request = new CardObjectPostRequest(
                new CardObjectSendCallback(Helpers.wrapThis(this)), _card, _cardObject);
        // The outcome arrives only through the callback's onSuccess or onError, never as a return
        // value here.
        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    /**
     * The object is parsed before the event is dispatched, so listeners receive it already holding
     * the server's data.
     */
    private void applyObjectPrimitive(GPrimitive response)
    {
        // parse the object data
        CardDataParser.parseObject(_cardObject, response);

        // dispatch event
        _card.eventsOccurred(_briroto, 22, 2048, _cardObject);
    }

    /**
     * A failed post that is not an access error removes the object through removeObjectInternal,
     * so no local copy remains.
     */
    private void removeLocalObject()
    {
        // clear the object from the card
        _card.removeObjectInternal(_cardObject);
    }

    private void handleSyncError()
    {
        // handle the access error
        handleInvalidAccess();
    }

    ////////////////////////////////////////////////////////////////////////////
    // members
    ////////////////////////////////////////////////////////////////////////////

    private GCardObjectPrivate _cardObject;

    ////////////////////////////////////////////////////////////////////////////
    // types
    ////////////////////////////////////////////////////////////////////////////

    private static class CardObjectSendCallback extends CardCallback<CardObjectSender>
    {
        public CardObjectSendCallback(CardObjectSender task)
        {
            bind(task);
        }

        @Override
        public void onSuccess(ApiEndpoint request, GPrimitive response)
        {
            task.applyObjectPrimitive(response);
        }

        @Override
        public void onError(ApiEndpoint request, String error)
        {
            // Only the exact string "invalid_access" keeps the object; every other error,
            // including unknown ones, removes it.
            if (error.equals("invalid_access"))
            {
                task.handleSyncError();
            }
            else
            {
                // remove object locally
                task.removeLocalObject();
            }
        }
    }
}
