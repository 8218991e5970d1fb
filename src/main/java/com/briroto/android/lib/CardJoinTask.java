/*
 * Sends the join request for a card decoded from an invite and moves the card through its states
 * according to the reply. start sets the waiting state and posts a JoinRequest. Its JoinCallback
 * holds the task through Helpers.wrapThis and routes the reply to onJoined or onJoinFailed. A
 * success parses our own member from the reply. A failure goes through CardTask.cleanupCard, which
 * needs the _briroto and _card that the constructor sets.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Joins a card decoded from an invite, with the card's invite code. The card is in state 8 while
 * the request runs and in state 16 once joined; a failed join puts it back in state 4 and removes
 * it from the manager.
 */
class CardJoinTask extends CardTask
{
    public CardJoinTask(GBrirotoPrivate briroto, GCardPrivate card)
    {
        _briroto = briroto;
        _card = card;
    }

    public void start()
    {
        // The state is set before the request goes out, so the card shows the join as running for
        // the whole request.
        _card.setState(8);
        JoinRequest request = new JoinRequest(new JoinCallback(Helpers.wrapThis(this)), _card.getId(), _card.getInviteCode());
        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    /**
     * The reply is our own member on the card.
     */
    private void onJoined(GPrimitive response)
    {
        GCardMemberPrivate self = (GCardMemberPrivate)_card.getSelfMember();
        // Without a local self member the reply is not parsed, yet the card still becomes active.
        if (null != self)
        {
            CardDataParser.parseMember(self, response);
        }
        _card.setState(16);
    }

    private void onJoinFailed()
    {
        _card.setState(4);
        cleanupCard();
    }

    private static class JoinRequest extends ApiEndpoint
    {
        /**
         * Builds "cards/{cardId}/join?invite_code={code}".
         */
        public JoinRequest(RequestCallback callback, String cardId, String inviteCode)
        {
            this.callback = callback;
            _cardId = cardId;
            _inviteCode = inviteCode;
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
            url.append("/join?invite_code=");
            // Only the invite code is URL-encoded; the card id goes into the path as it stands.
            url.append(Helpers.urlEncode(_inviteCode));
            return true;
        }

        private String _cardId;
        private String _inviteCode;
    }

    private static class JoinCallback extends CardCallback<CardJoinTask>
    {
        public JoinCallback(CardJoinTask task)
        {
            bind(task);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive response)
        {
            task.onJoined(response);
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String error)
        {
            task.onJoinFailed();
        }
    }
}
