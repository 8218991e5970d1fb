/*
 * Callback pair for a location provider: one call for each new GLocation and one for each state
 * change, given as an int.
 */
package com.briroto.android.core;

public interface GLocationListener extends GCommon
{
    void locationChanged(GLocation location);
    void stateChanged(int state);
}
