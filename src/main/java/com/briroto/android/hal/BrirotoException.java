/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.briroto.android.hal;

/**
 * Thrown when the app is not set up as the SDK requires (a manifest entry is missing).
 */
public class BrirotoException extends RuntimeException
{
    public BrirotoException(String message)
    {
        super(message);
    }
}
