/*
 * Keeps the instance handed to start and drops it again at stop, and does nothing else with it.
 */
package com.briroto.android.lib;

/**
 * The place search engine; it is bound to the instance between start and stop.
 */
class PlaceSearchEngineImpl implements GPlaceSearchEnginePrivate
{
    public PlaceSearchEngineImpl()
    {
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    @Override
    public void stop()
    {
        _briroto = null;
    }

    /**
     * Null before start and after stop.
     */
    private GBrirotoPrivate _briroto;
}
