/*
 * A single query; listeners attach through the inherited GEventSink methods.
 */
package com.briroto.android.api;

/**
 * Whether the battery allows the SDK to share and poll. A change fires event (6, 1).
 */
public interface GBatteryManager extends GEventSink
{
    boolean isBatteryOk();
}
