/*
 * Receives the outcome of a sendSms call, and is told when sending is no longer available.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

public interface GSmsListener extends GCommon
{
    void complete(boolean success, int processed, String resultData, GCommon source);
    void serviceNoLongerAvailable();
}
