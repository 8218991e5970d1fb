package com.briroto.android.lib;

import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.core.GPrimitive;

/**
 * Retries a handoff only while the provider first targeted is still the device's current provider.
 */
class HandoffRetryRequest extends TicketOwnershipTask
{
    public HandoffRetryRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, String endpoint, GPrimitive packet, String providerId)
    {
        super(briroto, ticket, endpoint, packet);
        _providerId = providerId;
    }

    /**
     * Every check returns false: a stopped client, no provider, a different provider or a disabled
     * provider all end the retries.
     */
    @Override
    public boolean shouldRetry(boolean again, int ping)
    {
        // Make sure we're running.
        if (!_briroto.isStarted())
        {
            return false;
        }

        // And that the device currently has a handoff provider.
        GHandoffProvider handoff = _briroto.getHandoffManager().getHandoffProvider();
        if (null == handoff)
        {
            return false;
        }

        // And that it matches the provider that we originally tried broadcasting to.
        if (!handoff.getProviderId().equals(_providerId))
        {
            return false;
        }

        // Only resend if the provider is enabled.
        return handoff.isEnabled();
    }

    private String _providerId;
}
