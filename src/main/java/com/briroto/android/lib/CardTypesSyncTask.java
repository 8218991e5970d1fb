/*
 * Keeps the card manager's card types in step with the server. start posts a CardTypesEndpoint. On
 * success the reply is saved through the manager and then passed to processCardTypes, which can
 * also be called directly with a saved array.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Fetches the card types, saves the reply for the next start and adds the types not known yet.
 * The card manager then fires 21/32 with its card types.
 */
class CardTypesSyncTask
{
    public CardTypesSyncTask(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    public void start()
    {
        CardTypesEndpoint endpoint = new CardTypesEndpoint(new TypesCallback(Helpers.wrapThis(this)));
        _briroto.getServerPost().invokeEndpoint(endpoint, true, true);
    }

    /**
     * Takes the array of types, each {"id", ...}, as fetched or as saved.
     */
    public void processCardTypes(GPrimitive types)
    {
        GCardManagerPrivate manager = _briroto.getCardManagerPrivate();
        int count = types.size();
        for (int i = 0; i < count; ++i)
        {
            String id = types.get(i).getString(Helpers.staticString("id"));
            // Items without an id are skipped, so such an entry adds no type.
            if (!Helpers.isEmpty(id))
            {
                // Looking a type up adds it when it is not known yet.
                manager.findCardTypeById(id);
            }
        }

        // Fired once per call, after every type has been looked up, with the manager's full list
        // rather than only the new types.
        manager.eventsOccurred(_briroto, 21, 32, manager.getCardTypes());
    }

    private void onTypesReceived(GPrimitive response)
    {
        // The reply is saved before processing, so the stored copy matches what the manager is
        // about to learn.
        _briroto.getCardManagerPrivate().saveCardTypes(response);
        processCardTypes(response);
    }

    private GBrirotoPrivate _briroto;

    private static class TypesCallback extends CardCallback<CardTypesSyncTask>
    {
        public TypesCallback(CardTypesSyncTask task)
        {
            bind(task);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive response)
        {
            task.onTypesReceived(response);
        }
    }
}
