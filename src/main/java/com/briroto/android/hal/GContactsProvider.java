/*
 * start takes the listener to notify on completion and a handler. refresh asks for a new load,
 * getPeople returns the people loaded, and loadAvatar fetches the picture for a person's id.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.GPerson;

/**
 * A source of people from the device, loaded in the background.
 */
public interface GContactsProvider extends GCommon
{
    void start(GContactsListener listener, GHandler handler);
    void stop();
    void setActive(boolean isActive);
    void refresh();
    GVector<GPerson> getPeople();
    GDrawable loadAvatar(long id);
}
