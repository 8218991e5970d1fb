/*
 * A BatchRequestJob that also keeps the chain it runs in _chain, so subclasses can act on it, for
 * example through setEnabled.
 */
package com.briroto.android.lib;

/**
 * Runs an endpoint chain whose outcome is confirmed to the chain's listener. Subclasses can reach
 * the chain, for example to disable it once they give up.
 */
class ConfirmationJob extends BatchRequestJob
{
    public ConfirmationJob(GBrirotoPrivate briroto, EndpointChain chain)
    {
        super(briroto, chain);
        _chain = chain;
    }

    protected EndpointChain _chain;
}
