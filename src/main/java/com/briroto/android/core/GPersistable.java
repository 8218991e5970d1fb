/*
 * Two halves of one round trip: encode writes into a given primitive under flags, and decode reads
 * one back.
 */
package com.briroto.android.core;

/**
 * An object that writes its state into a primitive and reads it back.
 */
public interface GPersistable extends GCommon
{
    void encode(GPrimitive output, int flags);
    void decode(GPrimitive input);
}
