/*
 * The one callback behind every GEventSink; GEventSink declares the same eventsOccurred signature.
 */
package com.briroto.android.api;

/**
 * Receives the events that a sink fires: the instance, the event type, the code bits and the
 * object the event is about.
 */
public interface GEventListener
{
    void eventsOccurred(GBriroto briroto, int type, int code, Object target);
}
