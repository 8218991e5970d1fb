/*
 * Declares how the pairing manager is driven and how it learns whether a pairing request or a code
 * request succeeded or failed.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPairingManager;
import com.briroto.android.api.GServerError;

/**
 * Internal side of the pairing manager: lifecycle and the outcomes of the pairing requests.
 */
public interface GPairingManagerPrivate extends GPairingManager
{
    void start(GBrirotoPrivate briroto);
    void stop();
    /**
     * A successful pairing yields an access token.
     */
    void pairingSucceeded(String accessToken);
    void pairingFailed(GServerError error);
    void getCodeSucceeded(String code);
    void getCodeFailed(GServerError error);
}
