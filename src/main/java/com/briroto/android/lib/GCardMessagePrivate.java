/*
 * Fills a chat message from server data: its ids, the sender's nickname and avatar URL, the text,
 * the creation time and the read flag.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMessage;

/**
 * Setters of a card chat message.
 */
interface GCardMessagePrivate extends GCardMessage
{
    void setId(String id);
    void setCardId(String cardId);
    void setUserId(String userId);
    void setSenderNickname(String nickname);
    void setSenderAvatarUrl(String avatarUrl);
    void setCardMemberId(String cardMemberId);
    void setText(String text);
    void setCreatedTime(long createdTime);
    void setIsRead(boolean isRead);
}
