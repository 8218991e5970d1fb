/*
 * Receives what a GActivityProvider recognized; it is handed to the provider through
 * registerUpdates.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

public interface GActivityListener extends GCommon
{
    /**
     * activity: 1 in vehicle, 2 on bicycle, 3 on foot, 4 still, 5 tilting, 0 unknown; confidence
     * from 0 to 100.
     */
    void activityRecognized(int activity, int confidence);
}
