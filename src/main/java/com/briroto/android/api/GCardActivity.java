/*
 * Its one accessor returns the card's events as a GArray of GCardEvent.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * The events of a card, newest first.
 */
public interface GCardActivity extends GCommon
{
    GArray<GCardEvent> getEvents();
}
