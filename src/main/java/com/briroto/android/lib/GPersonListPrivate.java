/*
 * Declares how the contacts manager runs and cancels a search over its people.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GVector;

/**
 * Search control of a person list, driven by the contacts manager.
 */
public interface GPersonListPrivate extends GPersonList
{
    void search(GVector<GPerson> people);
    void abort();
}
