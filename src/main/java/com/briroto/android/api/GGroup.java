package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A named group whose members share their locations.
 */
public interface GGroup extends GCommon
{
    String getId();
    int getState();
}
