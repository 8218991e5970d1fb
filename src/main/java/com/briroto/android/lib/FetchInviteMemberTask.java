package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Class that when started with a pending invite, fetches details about that invite and adds
 * the returned member to the card.
 */
class FetchInviteMemberTask extends CardTask
{
    /**
     * Construct a task to fetch pending invites
     *
     * @param briroto GBrirotoPrivate
     * @param card GCardPrivate
     * @param invite GCardInvitePrivate
     */
    public FetchInviteMemberTask(GBrirotoPrivate briroto, GCardPrivate card, GCardInvitePrivate invite)
    {
        _briroto = briroto;
        _card = card;
        _cardInvite = invite;
    }

    /**
     * The request is keyed by the invite's code and the card id, and the result arrives in
     * FetchCallback.
     */
    public void start()
    {
        FetchCallback callback = new FetchCallback(Helpers.<FetchInviteMemberTask>wrapThis(this));
        FetchInviteRequest request = new FetchInviteRequest(callback, _cardInvite.getInvite().getCode(), _card.getId());
        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    /**
     * The member is built from the whole payload, not from a nested field.
     */
    private void addMember(GPrimitive memberPrimitive)
    {
        // Construct the new card member and parse the data
        GCardMemberPrivate cardMember = LibFactory.createCardMember();
        CardDataParser.parseMember(cardMember, memberPrimitive);

        // Add the member to the card
        _card.addMember(cardMember);
    }

    /**
     * The failure is reported on the card with the invite as the extra object, so listeners can
     * tell which invite failed.
     */
    private void onFetchFailed()
    {
        _card.eventsOccurred(_briroto, 22,
                                       16384, _cardInvite);
    }

    private GCardInvitePrivate _cardInvite;

    /*
     * Private classes
     */

    private static class FetchCallback extends CardCallback<FetchInviteMemberTask>
    {
        public FetchCallback(FetchInviteMemberTask owner)
        {
            setTask(owner);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive payload)
        {
            // Only a payload whose "type" is exactly "card_member" adds a member. Any other type
            // is handled the same way as a failed request.
            String memberType = payload.getString(Helpers.staticString("type"));
            if(memberType.equals("card_member"))
            {
                _task.addMember(payload);
            }
            else
            {
                // Response is not a card member
                _task.onFetchFailed();
            }
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String error)
        {
            _task.onFetchFailed();
        }
    }
}
