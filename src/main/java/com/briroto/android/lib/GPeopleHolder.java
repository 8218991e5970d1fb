/*
 * Declares the callback a job gets when the merged people list is ready.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;

/**
 * A job that works on the merged people list once the contacts manager has one.
 */
public interface GPeopleHolder extends GCommon
{
    void setPeople(GVector<GPerson> people);
}
