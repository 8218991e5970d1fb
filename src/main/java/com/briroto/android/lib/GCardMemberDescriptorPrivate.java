/*
 * Fills a member descriptor's three ids: the member itself, its user and its card.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMemberDescriptor;

/**
 * Setters of a card member descriptor.
 */
interface GCardMemberDescriptorPrivate extends GCardMemberDescriptor
{
    void setId(String id);
    void setUserId(String userId);
    void setCardId(String cardId);
}
