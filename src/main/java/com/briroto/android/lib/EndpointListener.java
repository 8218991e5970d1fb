/*
 * An abort carries a reason string instead of the chain.
 */
package com.briroto.android.lib;

/**
 * Told how an endpoint chain ended.
 */
interface EndpointListener
{
    void endpointSucceeded(EndpointChain chain);
    void endpointFailed(EndpointChain chain);
    void endpointAborted(String reason);
}
