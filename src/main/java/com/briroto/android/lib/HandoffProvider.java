/*
 * Gives forceable handoff providers one shared session model. A detector runs only while the
 * provider is both activated and started: activateProvider and start can come in either order, and
 * whichever comes second creates the detector. Deactivating or stopping removes it. The detector
 * is built with the profile, key and id as they are at creation, so later setProfile calls reach
 * only the next detector.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * Base of the providers that are switched on by forcing them through the handoff manager. While
 * a provider is both forced and started, a ticket detector hands the user's active tickets over
 * to it under its provider key, with the profile given when it was forced.
 */
abstract class HandoffProvider implements GHandoffProviderPrivate
{
    public HandoffProvider()
    {
    }

    /**
     * The name defaults to the provider id.
     */
    public String getProviderName()
    {
        return getProviderId();
    }

    /**
     * The key sent to the server as the ticket's new owner; it defaults to the name.
     */
    public String getProviderKey()
    {
        return getProviderName();
    }

    /**
     * True exactly while a detector exists, which means both activated and started.
     */
    public boolean isEnabled()
    {
        return _ticketDetector != null;
    }

    /**
     * Tickets are handed off while the provider is enabled.
     */
    public boolean isHandoffAvailable()
    {
        return isEnabled();
    }

    /**
     * These providers have no actions.
     */
    public String getActionUri(int action)
    {
        return null;
    }

    /**
     * Forcing the provider is the user's consent, so there is nothing more to allow.
     */
    public void allowHandoff()
    {
    }

    public boolean isHandoffAllowed()
    {
        return true;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Must be set before startDetector, which passes it to the detector and registers the
        // listener on it.
        _briroto = briroto;
        // A provider forced before start begins its session now.
        if (_activated)
        {
            startDetector();
        }
    }

    @Override
    public void stop()
    {
        // Runs before _briroto is cleared, since stopDetector needs it to remove the listener.
        // _activated stays as it is, so a provider that was forced starts again on its next start.
        stopDetector();
        _briroto = null;
    }

    @Override
    public void setActive(boolean active)
    {
    }

    @Override
    public void setProfile(GPrimitive profile)
    {
        _profile = profile;
    }

    /**
     * These providers have no config, so overrideProviderConfig leaves them alone.
     */
    @Override
    public GPrimitive getConfig()
    {
        return null;
    }

    @Override
    public boolean isForceable()
    {
        return true;
    }

    @Override
    public void activateProvider()
    {
        // The flag is set even when not started, so that start can pick it up later.
        _activated = true;
        // Not started yet, so start will create the detector.
        if (_briroto != null)
        {
            startDetector();
        }
    }

    @Override
    public void deactivateProvider()
    {
        // Cleared first, so a later start does not bring the session back.
        _activated = false;
        stopDetector();
    }

    private void startDetector()
    {
        // Guards against a second detector when activation and start both happen.
        if (_ticketDetector != null)
        {
            return;
        }
        // Captures the current profile and the provider's key and id.
        _ticketDetector = new TicketDetector(_briroto, _profile, getProviderKey(), getProviderId());
        // The detector is started before it is added as a listener, as GTicketDetector requires.
        _ticketDetector.start();
        _briroto.addListener(_ticketDetector);
    }

    private void stopDetector()
    {
        if (_ticketDetector == null)
        {
            return;
        }
        // The listener is removed before the detector stops, the reverse of startDetector.
        _briroto.removeListener(_ticketDetector);
        _ticketDetector.stop();
        // Cleared so that isEnabled reports false and a later startDetector builds a new detector.
        _ticketDetector = null;
    }

    private GBrirotoPrivate _briroto;
    /**
     * Kept until the next detector is created; a detector that is already running does not see
     * changes.
     */
    private GPrimitive _profile;
    private GTicketDetector _ticketDetector;
    /**
     * Records whether the provider is forced, apart from whether it has been started.
     */
    private boolean _activated;
}
