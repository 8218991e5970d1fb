package com.briroto.android.lib;

/**
 * {@link HandoffProvider} implementation for glympses.
 */
/*package*/ class TicketHandoffProvider extends HandoffProvider
{
    /**
     * Return name of this handoff provider
     * @return Provider string
     */
    @Override
    public String getProviderName() {
        // Name and id both come from HandoffConstants, so every use of this provider shares the
        // same values.
        return HandoffConstants.TICKET_HANDOFF_PROVIDER();
    }

    /**
     * Return identifier for this handoff provider
     * @return Provider string
     */
    @Override
    public String getProviderId() {
        return HandoffConstants.TICKET_HANDOFF_PROVIDER_ID();
    }
}
