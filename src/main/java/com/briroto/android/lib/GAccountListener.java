/*
 * Callbacks for account creation and login: creation succeeds with credentials, asks for a retry
 * with the server output, or fails; login yields an access token with its expiry.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GServerError;
import com.briroto.android.core.GPrimitive;

/**
 * Outcomes of account creation and login.
 */
interface GAccountListener
{
    void accountCreated(String id, String password);
    void retryAccountCreate(GPrimitive output);
    void failedToCreate(boolean critical, int type, GServerError error);
    void loggedIn(String accessToken, long expires);
    void failedToLogin(int type, GServerError error);
}
