/*
 * A persistable record adding an icon and isEqual, which compares against any GCommon.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPersistable;

/**
 * The application that owns a ticket, as the server names it.
 */
public interface GAppProfile extends GPersistable
{
    GImage getIcon();
    boolean isEqual(GCommon other);
}
