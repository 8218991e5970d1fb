/*
 * Gives platform code the Android Context and the map from the SDK's resource numbers to the app's
 * ids.
 */
package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;

/**
 * Holds the Android context and the resources that the SDK runs with.
 */
public interface GContextHolder extends GCommon
{
    Context getContext();
    GResourceGateway getResourceGateway();
    void verifyFullConfiguration(GBriroto briroto);
}
