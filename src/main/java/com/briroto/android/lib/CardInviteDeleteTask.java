/*
 * Sends one delete for an invite of a card and acts on the result. DeleteCallback routes success
 * to onDeleted and failure to onDeleteFailed, which sorts the error string into three paths.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Deletes a card invite on the server, then from the card. An invite the server no longer knows
 * is removed too; any other failure keeps it and fires 22/131072 on the card.
 */
class CardInviteDeleteTask extends CardTask
{
    public CardInviteDeleteTask(GBrirotoPrivate briroto, GCardPrivate card, GCardInvitePrivate invite)
    {
        _briroto = briroto;
        _card = card;
        _invite = invite;
    }

    public void start()
    {
        // Both ids are read when start runs and built into the URL.
        DeleteRequest request = new DeleteRequest(new DeleteCallback(Helpers.wrapThis(this)), _card.getId(), _invite.getId());
        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    private void onDeleted()
    {
        _card.removeInvite(_invite);
    }

    private void onDeleteFailed(String error)
    {
        // On invalid_access the invite stays on the card and no card event fires; only
        // handleInvalidAccess runs.
        if (error.equals("invalid_access"))
        {
            handleInvalidAccess();
        }
        else if (error.equals("invalid_invite"))
        {
            _card.removeInvite(_invite);
        }
        else
        {
            // The invite goes out as the event's extra, so listeners can tell which delete failed.
            _card.eventsOccurred(_briroto, 22, 131072, _invite);
        }
    }

    private GCardInvitePrivate _invite;

    private static class DeleteRequest extends ApiEndpoint
    {
        /**
         * DELETE "cards/{cardId}/invites/{inviteId}?activity=true".
         */
        public DeleteRequest(RequestCallback callback, String cardId, String inviteId)
        {
            this.callback = callback;
            _cardId = cardId;
            _inviteId = inviteId;
        }

        @Override
        public int methodType()
        {
            return 4;
        }

        @Override
        public boolean url(StringBuilder url)
        {
            url.append("cards/");
            url.append(_cardId);
            url.append("/invites/");
            url.append(_inviteId);
            url.append("?activity=true");
            return true;
        }

        private String _cardId;
        private String _inviteId;
    }

    private static class DeleteCallback extends CardCallback<CardInviteDeleteTask>
    {
        public DeleteCallback(CardInviteDeleteTask task)
        {
            bind(task);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive response)
        {
            // The response body is not read; success alone removes the invite.
            task.onDeleted();
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String error)
        {
            task.onDeleteFailed(error);
        }
    }
}
