/*
 * Pushes a card's locally set name to the server and handles the outcome. send posts a NameRequest
 * whose callback routes to one of two methods. onRenamed parses the server's card back into the
 * local card. onRenameFailed drops the card on an access refusal and otherwise starts a
 * CardRefresher for the card fields alone, with no members, invites or objects.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Sends a card's new name, already set locally. If the server refuses it, the card is refreshed
 * so that it shows the server's name again.
 */
class CardNameTask extends CardTask
{
    public CardNameTask(GBrirotoPrivate briroto, GCardPrivate card)
    {
        _briroto = briroto;
        _card = card;
    }

    /**
     * A card not yet created has no id; its name goes out with the creation request.
     */
    public void send()
    {
        if (Helpers.isEmpty(_card.getId()))
        {
            return;
        }

        NameRequest request = new NameRequest(new NameCallback(Helpers.wrapThis(this)), _card.getId(), _card.getName());
        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    private void onRenamed(GPrimitive response)
    {
        CardDataParser.parseCard(_card, response);
    }

    private void onRenameFailed(String error)
    {
        // An access refusal removes the card through CardTask, so a refresh would have nothing
        // left to update.
        if (error.equals("invalid_access"))
        {
            handleInvalidAccess();
            return;
        }

        // All three flags are false, so only the card's own fields, the name among them, are
        // fetched and applied.
        new CardRefresher(_briroto, _card, false, false, false).start();
    }

    private static class NameRequest extends ApiEndpoint
    {
        /**
         * PUT "cards/{cardId}" with {"name": name}.
         */
        public NameRequest(RequestCallback callback, String cardId, String name)
        {
            this.callback = callback;
            _cardId = cardId;
            _name = name;
        }

        @Override
        public int methodType()
        {
            return 3;
        }

        @Override
        public boolean url(StringBuilder url)
        {
            url.append("cards/");
            url.append(_cardId);
            // The id is appended without URL encoding.
            return false;
        }

        @Override
        public String post()
        {
            GPrimitive json = CoreFactory.createPrimitive(2);
            json.put(Helpers.staticString("name"), _name);
            return JsonSerializer.toString(json);
        }

        private String _cardId;
        private String _name;
    }

    private static class NameCallback extends CardCallback<CardNameTask>
    {
        public NameCallback(CardNameTask task)
        {
            bind(task);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive response)
        {
            task.onRenamed(response);
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String error)
        {
            task.onRenameFailed(error);
        }
    }
}
