package com.briroto.android.core;

/**
 * Root of the SDK's object types. It declares nothing, so any class can take part.
 */
public interface GCommon
{
}
