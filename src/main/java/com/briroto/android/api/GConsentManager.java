/*
 * Reports the consent state both as a string and through hasConsent.
 */
package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * The user's consent to share location, as granted or revoked on the server.
 */
public interface GConsentManager extends GEventSink
{
    String getConsentState();
    boolean hasConsent();
    /**
     * SdkExample passes BrirotoConstants.CONSENT_TYPE_SUBJECT() as the string and 0 as the partner
     * id.
     */
    void grantConsent(String previousConsentId, long partnerId);
    void revokeConsent(long partnerId);
    void syncWithServer();
    GPrimitive getProperties();
}
