/*
 * Each getter takes an SDK number and returns the matching id from the app's resources.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Maps the SDK's own icon and string numbers to the app's resource ids.
 */
public interface GResourceGateway extends GCommon
{
    int getDrawable(int id);
    int getString(int id);
}
