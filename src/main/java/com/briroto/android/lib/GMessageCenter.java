/*
 * Declares the start and stop calls of the text message scraper; listeners are attached through
 * GEventSink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;

/**
 * Scrapes incoming text messages for invites while the instance runs and reports each message
 * to its listeners (65543, 1).
 */
public interface GMessageCenter extends GEventSink
{
    void start(GBrirotoPrivate briroto);
    void stop();
}
