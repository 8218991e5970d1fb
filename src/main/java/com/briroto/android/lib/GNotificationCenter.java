/*
 * Declares the push handling the engine drives. A packet may arrive with a sender address. Sync
 * flags combine bitwise, so 3 asks for both user and history sync.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;

/**
 * Handles push packets and the sync requests they carry. Sync flags: 1 user, 2 history,
 * 4 linked accounts.
 */
public interface GNotificationCenter extends GEventSink
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);
    void handle(String packet);
    void handle(String packet, String address);
    boolean isPushEnabled();
    void sync(int flags);
    /**
     * Takes the same flags as sync and marks those syncs to be skipped.
     */
    void skipSync(int flags);
}
