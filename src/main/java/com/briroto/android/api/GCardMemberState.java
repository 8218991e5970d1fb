/*
 * Its single value is a time, as a long, from getLastAcknowledgeTime.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * What a card member has acknowledged of the card's activity.
 */
public interface GCardMemberState extends GCommon
{
    long getLastAcknowledgeTime();
}
