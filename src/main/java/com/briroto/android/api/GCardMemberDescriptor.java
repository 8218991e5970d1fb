/*
 * Three string ids and nothing else; GCardInvite.getInvitee and GCardMember.getInviter return it.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Names a card member by member, user and card id.
 */
public interface GCardMemberDescriptor extends GCommon
{
    String getId();
    String getUserId();
    String getCardId();
}
