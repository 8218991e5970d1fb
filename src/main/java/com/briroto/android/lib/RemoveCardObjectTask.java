/*
 * Removes one object from a card by sending a RemoveCardObjectRequest and reacting to the reply
 * through RemoveCallback. A successful reply removes the object from the local card. On failure,
 * "invalid_access" goes to CardTask's handleInvalidAccess, and "failed_to_remove" keeps the object
 * and raises event 22 with flag 4096 carrying the object. Any other error still removes the object
 * locally.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class RemoveCardObjectTask extends CardTask
{
    public RemoveCardObjectTask(GBrirotoPrivate briroto, GCardPrivate card, GCardObjectPrivate cardObject)
    {
        _briroto = briroto;
        _card = card;
        _cardObject = cardObject;
    }

    public void start()
    {
        RemoveCallback callback = new RemoveCallback(Helpers.<RemoveCardObjectTask>wrapThis(this));
        ApiEndpoint request = new RemoveCardObjectRequest(callback, _card, _cardObject);
        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    /**
     * The payload is ignored; only the removal matters.
     */
    private void onRemoved(GPrimitive payload)
    {
        _card.removeObjectInternal(_cardObject);
    }

    /**
     * Because equals is called on the error, it must not be null.
     */
    private void onRemoveError(String error)
    {
        if(error.equals("invalid_access"))
        {
            onInvalidAccess();
        }
        else if(error.equals("failed_to_remove"))
        {
            _card.eventsOccurred(_briroto, 22,
                                                        4096, _cardObject);
        }
        else
        {
            // Unlisted errors are handled the same way as success, so the object leaves the local
            // card.
            _card.removeObjectInternal(_cardObject);
        }
    }

    private void onInvalidAccess()
    {
        handleInvalidAccess();
    }

    private GCardObjectPrivate _cardObject;

    private static class RemoveCallback extends CardCallback<RemoveCardObjectTask>
    {
        public RemoveCallback(RemoveCardObjectTask owner)
        {
            setTask(owner);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive payload)
        {
            _task.onRemoved(payload);
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String error)
        {
            _task.onRemoveError(error);
        }
    }
}
