/*
 * Builds the request for one card invite: the constructor keeps the callback and both identifiers,
 * url writes them into the path and query, and methodType selects GET.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Fetches what a card invite has become: GET invites/{code}?card_id={cardId}. For an accepted
 * invite the body is the card member, with "type" "card_member".
 */
class FetchInviteRequest extends ApiEndpoint
{
    public FetchInviteRequest(RequestCallback callback, String inviteCode, String cardId)
    {
        // callback is an inherited field; the invite code and card id are stored as given and
        // encoded only when url runs.
        this.callback = callback;
        _inviteCode = inviteCode;
        _cardId = cardId;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        // Both values pass through Helpers.urlEncode before being joined into the path and query.
        url.append("invites/");
        url.append(Helpers.urlEncode(_inviteCode));
        url.append("?card_id=");
        url.append(Helpers.urlEncode(_cardId));
        // Always true, because '?card_id=' is written every time.
        return true;
    }

    @Override
    public int methodType()
    {
        // Code 1 is GET in the numbering GApiEndpoint documents.
        return 1;
    }

    private String _inviteCode;
    private String _cardId;
}
