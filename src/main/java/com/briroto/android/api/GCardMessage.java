/*
 * Read-only: the text, sender details, card id, creation time and whether the message is read.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * One chat message on a card.
 */
public interface GCardMessage extends GCommon
{
    String getId();
    long getCreatedTime();
    String getText();
    String getCardId();
    String getSenderMemberId();
    String getSenderUserId();
    String getSenderNickname();
    String getSenderAvatarUrl();
    boolean isRead();
}
