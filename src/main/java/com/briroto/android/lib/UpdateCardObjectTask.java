/*
 * Sends new data for one card object and applies the server's reply to the local card. On success,
 * the reply is merged into the object's current data, the object is reparsed from that data, and
 * event 22 with flag 2048 is raised with the object. On error, "invalid_access" goes to
 * handleInvalidAccess, "invalid_object" drops the object locally, and "failed_to_update" starts a
 * CardRefresher to resynchronize the card. Any other error leaves the local object untouched.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class UpdateCardObjectTask extends CardTask
{
    public UpdateCardObjectTask(GBriroto briroto, GCardPrivate card, GCardObjectPrivate cardObject, GPrimitive data)
    {
        // The briroto argument is cast, so callers must pass a GBrirotoPrivate implementation.
        _briroto = (GBrirotoPrivate) briroto;
        _card = card;
        _cardObject = cardObject;
        _data = data;
    }

    public void start()
    {
        UpdateCallback callback = new UpdateCallback(Helpers.<UpdateCardObjectTask>wrapThis(this));

        UpdateCardObjectRequest updateCardObjectRequest = new UpdateCardObjectRequest(callback, _card, _cardObject, _data);
        _briroto.getServerPost().invokeEndpoint(updateCardObjectRequest, true, true);
    }

    private void onUpdated(GPrimitive payload)
    {
        // Update the original card object data with any new properties
        GPrimitive currentData = _cardObject.getData();
        // The merge happens first so that parseObject rebuilds the object's properties from its
        // full current data, not from the reply alone.
        currentData.merge(payload, true);
        CardDataParser.parseObject(_cardObject, currentData);

        // Send update notification
        _card.eventsOccurred(_briroto, 22,
                                           2048, _cardObject);
    }

    /**
     * The error must be non-null. A string matching none of the three branches falls through with
     * no action.
     */
    private void onUpdateError(String error)
    {
        if(error.equals("invalid_access"))
        {
            onInvalidAccess();
        }
        else if(error.equals("invalid_object"))
        {
            _card.removeObjectInternal(_cardObject);
        }
        else if(error.equals("failed_to_update"))
        {
            // We need to resynchronize since we are out of sync.
            CardRefresher refresher = new CardRefresher(_briroto, _card, false, false, true);
            // A refresh is used here instead of a local edit because the server refused the update
            // and the local copy can no longer be trusted to match it.
            refresher.start();
        }
    }

    private void onInvalidAccess()
    {
        handleInvalidAccess();
    }

    private GPrimitive _data;
    private GCardObjectPrivate _cardObject;

    private static class UpdateCallback extends CardCallback<UpdateCardObjectTask>
    {
        public UpdateCallback(UpdateCardObjectTask owner)
        {
            setTask(owner);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive payload)
        {
            _task.onUpdated(payload);
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String error)
        {
            _task.onUpdateError(error);
        }
    }
}
