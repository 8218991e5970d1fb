/*
 * Declares the start and stop calls of a ticket detector.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;

/**
 * Watches the instance's events while a handoff session runs. It is added as a listener after
 * start and removed before stop.
 */
interface GTicketDetector extends GEventListener
{
    void start();
    void stop();
}
