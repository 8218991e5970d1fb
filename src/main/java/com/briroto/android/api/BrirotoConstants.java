/*
 * Consent states and consent types as static methods. The class keeps no fields, so every call
 * passes its literal through Helpers.staticString again.
 */
package com.briroto.android.api;

import com.briroto.android.hal.Helpers;

/**
 * String constants of the consent API: the user's consent states and the consent types.
 */
public class BrirotoConstants
{
    public static String USER_CONSENT_YES()
    {
        return Helpers.staticString("yes");
    }

    public static String USER_CONSENT_NO()
    {
        return Helpers.staticString("no");
    }

    public static String USER_CONSENT_NONE()
    {
        return Helpers.staticString("none");
    }

    public static String USER_CONSENT_EXEMPT()
    {
        return Helpers.staticString("exempt");
    }

    /**
     * SdkExample passes this value to GConsentManager.grantConsent.
     */
    public static String CONSENT_TYPE_SUBJECT()
    {
        return Helpers.staticString("subject");
    }

    public static String CONSENT_TYPE_GUARDIAN()
    {
        return Helpers.staticString("guardian");
    }
}
