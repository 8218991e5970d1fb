/*
 * Each event names its card, member and user by string id, with a creation time and its data as a
 * GPrimitive.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * One entry of a card's activity: its type, author and data.
 */
public interface GCardEvent extends GCommon
{
    String getId();
    String getType();
    String getCardId();
    String getCardMemberId();
    String getUserId();
    long getCreatedTime();
    GPrimitive getData();
}
