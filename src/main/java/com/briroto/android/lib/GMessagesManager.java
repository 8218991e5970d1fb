/*
 * Declares the saved list of messages. It is loaded from a context holder and a path prefix,
 * started and stopped with an instance, and edited by adding, checking and removing messages.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GContextHolder;

/**
 * Most-recent-first list of ticket messages the user has written, kept in storage.
 */
public interface GMessagesManager extends GCommon
{
    /**
     * Called before start, when the manager is first requested.
     */
    void load(GContextHolder contextHolder, String contentsPath);
    void start(GBriroto briroto);
    void stop();
    GArray<String> getMessages();
    void addMessage(String message);
    boolean hasMessage(String message);
    /**
     * Indexes count from the most recent message.
     */
    void removeMessage(int index);
    /**
     * Writes the list back to the storage it was loaded from.
     */
    void save();
}
