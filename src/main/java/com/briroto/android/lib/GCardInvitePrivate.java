/*
 * Setters used when a card invite is filled from server data: its id, the card it belongs to, the
 * underlying invite and the invitee's descriptor.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GInvite;

/**
 * The engine's side of a card invite: the fields the server fills in.
 */
interface GCardInvitePrivate extends GCardInvite
{
    void setId(String id);
    void setCardId(String cardId);
    void setInvite(GInvite invite);
    void setInvitee(GCardMemberDescriptor invitee);
}
