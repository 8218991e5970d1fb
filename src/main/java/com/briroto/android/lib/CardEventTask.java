/*
 * Posts one event to a card and reports the result to the card's messages under the caller's
 * opaque id. After success, a new CardSync refresh with FLAG_APPLY_SYNC fetches the activity.
 * After failure, invalid_access also leads to handleInvalidAccess. EventCallback holds the task
 * and routes the reply to onEventCreated or onEventFailed.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Adds an event to a card's activity. The card's messages are told whether it went out ("sent" or
 * "failed", keyed by the opaque client event id), and the activity is then fetched so the event
 * shows up in it.
 */
class CardEventTask extends CardTask
{
    public CardEventTask(GBrirotoPrivate briroto, GCardPrivate card, String type, GPrimitive data, String opaque)
    {
        _briroto = briroto;
        _card = card;
        _type = type;
        _data = data;
        _opaque = opaque;
    }

    public void start()
    {
        // The card's id is read when start runs and built into the request URL.
        EventRequest request = new EventRequest(new EventCallback(Helpers.wrapThis(this)), _card.getId(), _type, _data, _opaque);
        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    private void onEventCreated()
    {
        notifyStatus(Helpers.staticString("sent"));
        // The response body is not read; a new CardSync is created for each success, and its
        // refresh brings in the event.
        new CardSync(_briroto, _card).refresh(CardSync.FLAG_APPLY_SYNC);
    }

    private void onEventFailed(String error)
    {
        // The status goes out before the error is checked, so the messages hear of every failure,
        // including invalid_access.
        notifyStatus(Helpers.staticString("failed"));
        if (error.equals("invalid_access"))
        {
            handleInvalidAccess();
        }
    }

    private void notifyStatus(String status)
    {
        GCardMessagesPrivate messages = (GCardMessagesPrivate)_card.getCardMessages();
        // A card without messages gets no status update, but the rest of the success or failure
        // handling still runs.
        if (null != messages)
        {
            messages.notifyMessageStatus(_opaque, status);
        }
    }

    private String _type;
    private GPrimitive _data;
    private String _opaque;

    private static class EventRequest extends ApiEndpoint
    {
        /**
         * POST "cards/{cardId}/activity" with {"type", "data"[, "client_event_id"]}.
         */
        public EventRequest(RequestCallback callback, String cardId, String type, GPrimitive data, String opaque)
        {
            this.callback = callback;
            _cardId = cardId;
            _type = type;
            _data = data;
            _opaque = opaque;
        }

        @Override
        public int methodType()
        {
            return 2;
        }

        @Override
        public boolean url(StringBuilder url)
        {
            url.append("cards/");
            url.append(_cardId);
            url.append("/activity");
            return false;
        }

        @Override
        public String post()
        {
            GPrimitive json = CoreFactory.createPrimitive(2);
            json.put(Helpers.staticString("type"), _type);
            json.put(Helpers.staticString("data"), _data);
            // Without an opaque id the body holds only type and data, and notifyStatus is still
            // called with null as the id.
            if (null != _opaque)
            {
                json.put(Helpers.staticString("client_event_id"), _opaque);
            }
            return JsonSerializer.toString(json);
        }

        private String _cardId;
        private String _type;
        private GPrimitive _data;
        private String _opaque;
    }

    private static class EventCallback extends CardCallback<CardEventTask>
    {
        public EventCallback(CardEventTask task)
        {
            bind(task);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive response)
        {
            // The response is ignored; only the fact of success matters here.
            task.onEventCreated();
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String error)
        {
            task.onEventFailed(error);
        }
    }
}
