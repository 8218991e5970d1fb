/*
 * Diagnostics logging with start and stop. Each logEvent takes an event name, optionally a ticket,
 * and either one key and value or a dictionary primitive of details.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;

/**
 * Collects diagnostic events, optionally tied to a ticket, and uploads them.
 */
interface GDiagnosticsManager
{
    void start(GBriroto briroto);
    void stop();
    void logEvent(String eventName);
    void logEvent(String eventName, String key, String value);
    void logEvent(String eventName, GPrimitive dictionary);
    void logEvent(GTicket ticket, String eventName, String key, String value);
    void logEvent(GTicket ticket, String eventName, GPrimitive dictionary);
}
