/*
 * Holds the card id, the wrapped GInvite and a descriptor of the invitee.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * An invite to join a card, wrapping the invite that is sent.
 */
public interface GCardInvite extends GCommon
{
    String getId();
    String getCardId();
    GInvite getInvite();
    GCardMemberDescriptor getInvitee();
}
