/*
 * Engine-side consent manager with start and stop, plus exemptFromConsent, whose flag turns the
 * user's exemption on or off.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GConsentManager;

/**
 * Internal side of the consent manager: lifecycle, and exempting the user from consent.
 */
public interface GConsentManagerPrivate extends GConsentManager
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void exemptFromConsent(boolean exemptUser);
}
