/*
 * Messages are listed, sent and confirmed here. sendMessage returns a String, and confirmRead
 * takes either a message or its id.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * The chat messages of one card, oldest first.
 */
public interface GCardMessages extends GEventSink
{
    GArray<GCardMessage> getMessageList();
    String getCardId();
    String sendMessage(String text);
    boolean hasUnreadMessages();
    boolean confirmRead(String messageId);
    boolean confirmRead(GCardMessage message);
}
