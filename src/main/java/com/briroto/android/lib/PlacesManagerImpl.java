/*
 * Opens a single file storage unit when the contents are loaded and stops it when the manager
 * stops. Start accepts the instance but keeps no reference to it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;

/**
 * Places kept in file storage under "places_v2"; the storage unit runs from load until stop.
 */
class PlacesManagerImpl implements GPlacesManager
{
    public PlacesManagerImpl()
    {
    }

    @Override
    public void load(GContextHolder contextHolder, String contentsPath)
    {
        // The contents path from the caller and the fixed name together pick where this unit
        // stores its data.
        _storageUnit.start(contextHolder, contentsPath, null, Helpers.staticString("places_v2"));
    }

    @Override
    public void start(GBriroto briroto)
    {
    }

    @Override
    public void stop()
    {
        _storageUnit.stop();
    }

    /**
     * Created together with the manager, so load and stop always have a unit to call, and every
     * load reuses this same unit object.
     */
    private FileStorageUnit _storageUnit = new FileStorageUnit();
}
