/*
 * Persistable value made of an int type and a GPrimitive of settings, with equality against any
 * GCommon; encode and decode come from GPersistable.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;

/**
 * How the ticket's owner travels (0 unknown, 1 drive, 2 cycle, 3 walk, 5 transit) and the
 * settings that go with it.
 */
public interface GTravelMode extends GPersistable
{
    int getType();
    GPrimitive getSettings();
    boolean isEqual(GCommon other);
}
