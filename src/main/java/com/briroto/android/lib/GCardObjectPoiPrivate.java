/*
 * A card object holding a place of interest, which can be replaced through either updatePoi or
 * setPoi.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPoi;

/**
 * A card object that carries a place of interest.
 */
interface GCardObjectPoiPrivate extends GCardObjectPrivate
{
    GPoi getPoi();
    void updatePoi(GPoi poi);
    void setPoi(GPoi poi);
}
